/*
 * All state lives in this one object behind @Synchronized. A POSTed pin gets an account token once
 * approvePin claims it, and the resources call with that token hands out the server's access
 * token. Every server path checked after the resources branch then requires that access token.
 */
package com.zenvaria.tv.standin

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stands in for Plex's account service and one home media server (a plain sign-in stand-in): the
 * PIN login (/api/v2/pins: created, then claimed once [approvePin] is called with its code), the
 * account's resources (/api/v2/resources: this server, for the token the claimed PIN gave), and on
 * the server its identity, library sections and their titles (with their TMDB/IMDb/TVDB guids), the
 * On Deck list, each file (the addon stand-in's tone) and the playback timeline reports, kept in
 * [timeline] (all checked against the server's access token).
 */
class PlexStandIn : StandInServer() {
    private class Pin(val id: Int, val code: String, var authToken: String? = null)

    val serverName = "Stand-in Media Server"
    private val machineId = UUID.randomUUID().toString()
    private val serverToken = "srv-" + UUID.randomUUID()
    private val accountTokens = mutableSetOf<String>()
    private val pins = mutableListOf<Pin>()
    private val sections = listOf(Triple("1", "Movies", "movie"), Triple("2", "TV Shows", "show"))
    private val movie = JSONObject().put("ratingKey", "101").put("type", "movie").put("title", "The Lantern Keeper").put("year", 2024)
        .put("thumb", "/library/metadata/101/thumb").put("duration", 120_000)
        .put("Guid", guids("imdb://tt9910101", "tmdb://9101")).put("Media", media("101", "1080"))
    private val show = JSONObject().put("ratingKey", "201").put("type", "show").put("title", "Northwind Station")
        .put("thumb", "/library/metadata/201/thumb").put("Guid", guids("imdb://tt9972010", "tmdb://7201", "tvdb://472010"))
    private val episodes = (1..2).map { e ->
        JSONObject().put("ratingKey", "21$e").put("type", "episode").put("title", "Episode $e").put("parentIndex", 1).put("index", e)
            .put("grandparentRatingKey", "201").put("grandparentTitle", "Northwind Station").put("duration", 60_000).put("Media", media("21$e", "720"))
    }
    private val onDeck = listOf(JSONObject(movie.toString()).put("viewOffset", 45_000), JSONObject(episodes[1].toString()).put("viewOffset", 20_000))

    /** Timeline reports as they came: "ratingKey:state". */
    val timeline: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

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
            request.path == "/library/onDeck" -> metadata(onDeck)
            request.path == "/library/sections/1/all" -> metadata(listOf(movie))
            request.path == "/library/sections/2/all" -> metadata(listOf(show))
            request.path == "/library/metadata/201/allLeaves" -> metadata(episodes)
            // Only the film and the show are found here: episode keys 211 and 212 give an empty
            // Metadata list, whereas Plex returns any item by its ratingKey.
            request.path.startsWith("/library/metadata/") ->
                metadata(listOf(movie, show).filter { it.getString("ratingKey") == request.path.substringAfterLast('/') })
            // Any part key gets the same generated tone.
            request.path.startsWith("/library/parts/") -> Response(200, "", "audio/wav", bytes = StandIns.addon.wav(StandIns.addon.mediaSeconds))
            request.path == "/:/timeline" -> {
                timeline += "${request.query["ratingKey"]}:${request.query["state"]}"
                json(container(JSONObject()).toString())
            }
            else -> notFound()
        }
    }

    private fun metadata(items: List<JSONObject>) = json(container(JSONObject().put("size", items.size).put("Metadata", JSONArray(items))).toString())

    private fun guids(vararg ids: String) = JSONArray(ids.map { JSONObject().put("id", it) })

    private fun media(key: String, resolution: String) =
        JSONArray().put(JSONObject().put("videoResolution", resolution).put("Part", JSONArray().put(JSONObject().put("key", "/library/parts/$key/file.wav"))))

    /**
     * expiresIn stays 900 and a pin never lapses here, unlike Plex's PINs, which expire.
     */
    private fun pinJson(pin: Pin) = JSONObject().put("id", pin.id).put("code", pin.code).put("expiresIn", 900)
        .put("authToken", pin.authToken ?: JSONObject.NULL)

    private fun container(body: JSONObject) = JSONObject().put("MediaContainer", body)
}
