package com.zenvaria.tv.standin

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stands in for Plex's account service and one home media server (a plain sign-in stand-in): the
 * PIN login (/api/v2/pins: created, then claimed once [approvePin] is called with its code), the
 * account's resources (/api/v2/resources: this server, for the token the claimed PIN gave), and on
 * the server its identity and library sections (checked against the server's access token).
 */
class PlexStandIn : StandInServer() {
    private class Pin(val id: Int, val code: String, var authToken: String? = null)

    val serverName = "Stand-in Media Server"
    private val machineId = UUID.randomUUID().toString()
    private val serverToken = "srv-" + UUID.randomUUID()
    private val accountTokens = mutableSetOf<String>()
    private val pins = mutableListOf<Pin>()
    private val sections = listOf(Triple("1", "Movies", "movie"), Triple("2", "TV Shows", "show"))

    /** Claims the PIN showing [code], as the user does on the link page. */
    @Synchronized
    fun approvePin(code: String): Boolean {
        val pin = pins.firstOrNull { it.code.equals(code, ignoreCase = true) } ?: return false
        pin.authToken = "acct-" + UUID.randomUUID()
        accountTokens += pin.authToken!!
        return true
    }

    /** The code of the last PIN the app requested. */
    @Synchronized
    fun lastPinCode(): String? = pins.lastOrNull()?.code

    @Synchronized
    override fun handle(request: Request): Response {
        val token = request.headers["x-plex-token"] ?: request.query["X-Plex-Token"]
        return when {
            request.path == "/api/v2/pins" && request.method == "POST" -> {
                if (request.headers["x-plex-client-identifier"].isNullOrBlank()) return json("""{"errors":[{"message":"X-Plex-Client-Identifier is missing"}]}""", 400)
                val pin = Pin(pins.size + 1001, (1..4).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString(""))
                pins += pin
                json(pinJson(pin).toString(), 201)
            }
            request.path.startsWith("/api/v2/pins/") -> {
                val pin = pins.firstOrNull { it.id.toString() == request.path.substringAfterLast('/') } ?: return notFound()
                json(pinJson(pin).toString())
            }
            request.path == "/api/v2/resources" -> {
                if (token !in accountTokens) return json("""{"errors":[{"message":"Invalid token"}]}""", 401)
                val server = JSONObject().put("name", serverName).put("product", "Plex Media Server").put("provides", "server")
                    .put("clientIdentifier", machineId).put("accessToken", serverToken)
                    .put("connections", JSONArray().put(JSONObject().put("uri", url).put("local", true)))
                val player = JSONObject().put("name", "Living room").put("provides", "player").put("clientIdentifier", "player-1")
                json(JSONArray().put(server).put(player).toString())
            }
            token != serverToken -> json("""{"errors":[{"message":"Unauthorized"}]}""", 401)
            request.path == "/identity" -> json(container(JSONObject().put("machineIdentifier", machineId)).toString())
            request.path == "/library/sections" -> {
                val dirs = JSONArray()
                sections.forEach { (key, title, type) -> dirs.put(JSONObject().put("key", key).put("title", title).put("type", type)) }
                json(container(JSONObject().put("size", sections.size).put("Directory", dirs)).toString())
            }
            else -> notFound()
        }
    }

    private fun pinJson(pin: Pin) = JSONObject().put("id", pin.id).put("code", pin.code).put("expiresIn", 900)
        .put("authToken", pin.authToken ?: JSONObject.NULL)

    private fun container(body: JSONObject) = JSONObject().put("MediaContainer", body)
}
