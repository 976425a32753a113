package com.zenvaria.tv.standin

import org.json.JSONArray
import org.json.JSONObject

/**
 * Stands in for an Episeerr server: its rules (/api/rules), the series requests waiting for a rule
 * (/api/pending-requests) and rule assignment (POST /api/assign-rule), which takes the request
 * off the pending list; an unknown rule or a TMDB id with no pending request is refused (404).
 */
class EpiseerrStandIn : StandInServer() {
    val rules = linkedMapOf("default" to "Default", "season_one" to "First season only", "keep_all" to "Keep everything")

    /** TMDB id to title of the pending requests. */
    val pending = linkedMapOf("1399" to "Game of Thrones", "66732" to "Stranger Things")

    /** Rule assigned per TMDB id. */
    val assigned = mutableMapOf<String, String>()

    @Synchronized
    override fun handle(request: Request): Response = when (request.path) {
        "/api/rules" -> json(JSONArray(rules.map { (name, display) -> JSONObject().put("name", name).put("display_name", display) }).toString())
        "/api/pending-requests" -> json(
            JSONArray(pending.entries.mapIndexed { i, (tmdbId, title) ->
                JSONObject().put("id", "req-${i + 1}").put("tmdb_id", tmdbId).put("title", title)
            }).toString()
        )
        "/api/assign-rule" -> if (request.method != "POST") notFound() else {
            val body = JSONObject(request.body)
            val tmdbId = body.optString("tmdb_id")
            val rule = body.optString("rule")
            if (rule !in rules || pending.remove(tmdbId) == null) {
                json("""{"success":false,"error":"no pending request or rule"}""", 404)
            } else {
                assigned[tmdbId] = rule
                json("""{"success":true}""")
            }
        }
        else -> notFound()
    }
}
