package com.zenvaria.tv.standin

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Stands in for a webhook receiver the user configures: every POST to /hook is recorded with its
 * JSON body, so a run or test can see which events the app sent.
 */
class WebhookStandIn : StandInServer() {
    val received = java.util.Collections.synchronizedList(mutableListOf<JsonObject>())

    /** The events received so far, in order. */
    fun events(): List<String> = synchronized(received) { received.map { it.get("event")?.asString.orEmpty() } }

    override fun handle(request: Request): Response {
        if (request.method != "POST" || request.path != "/hook") return notFound()
        received += JsonParser.parseString(request.body).asJsonObject
        return json("""{"ok":true}""")
    }
}
