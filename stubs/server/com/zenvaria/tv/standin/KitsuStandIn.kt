/*
 * Answers two Kitsu JSON:API queries from the fixed [anime], [mappings] and [relations] lists.
 * Each item in data points by id into included, which carries only the anime those items name.
 */
package com.zenvaria.tv.standin

import com.google.gson.Gson

/**
 * Stands in for Kitsu's JSON:API (`/api/edge/`): GET mappings?filter[externalSite]=&filter[externalId]=&include=item
 * gives the anime an external id maps to, GET anime/{id}/media-relationships?include=destination an anime's
 * related entries with their roles; the anime themselves ride along in `included`. Its anime are the
 * stand-in TMDB show Old Moon Chronicles (TVDB 473040, one TMDB season of 24 episodes), kept by Kitsu as
 * two cours of 12 and a film.
 */
class KitsuStandIn : StandInServer() {
    class Anime(val id: String, val canonicalTitle: String, val subtype: String, val episodeCount: Int, val startDate: String)
    class Mapping(val externalSite: String, val externalId: String, val animeId: String)
    class Relation(val from: String, val role: String, val to: String)

    val anime = listOf(
        Anime("4101", "Old Moon Chronicles", "TV", 12, "2019-04-06"),
        Anime("4102", "Old Moon Chronicles Part 2", "TV", 12, "2019-07-06"),
        Anime("4103", "Old Moon Chronicles: Eclipse", "movie", 1, "2020-02-14"),
    )
    val mappings = listOf(
        Mapping("thetvdb", "473040", "4103"),
        Mapping("thetvdb", "473040", "4101"),
        Mapping("imdb", "tt9973040", "4101"),
    )
    val relations = listOf(
        Relation("4101", "side_story", "4103"),
        Relation("4101", "sequel", "4102"),
        Relation("4102", "prequel", "4101"),
    )

    private val gson = Gson()

    override fun handle(request: Request): Response {
        val path = request.path.removePrefix("/api/edge/").trim('/')
        val segments = path.split('/')
        return when {
            path == "mappings" -> {
                val found = mappings.filter { it.externalSite == request.query["filter[externalSite]"] && it.externalId == request.query["filter[externalId]"] }
                // The include parameter is never read here, so included is always filled, whereas
                // Kitsu adds it only when include is asked.
                json(gson.toJson(mapOf(
                    "data" to found.mapIndexed { i, m ->
                        mapOf("id" to "m$i", "type" to "mappings", "attributes" to mapOf("externalSite" to m.externalSite, "externalId" to m.externalId),
                            "relationships" to mapOf("item" to mapOf("data" to mapOf("id" to m.animeId, "type" to "anime"))))
                    },
                    "included" to included(found.map { it.animeId }),
                )))
            }
            segments.size == 3 && segments[0] == "anime" && segments[2] == "media-relationships" -> {
                val found = relations.filter { it.from == segments[1] }
                json(gson.toJson(mapOf(
                    "data" to found.mapIndexed { i, r ->
                        mapOf("id" to "r$i", "type" to "mediaRelationships", "attributes" to mapOf("role" to r.role),
                            "relationships" to mapOf("destination" to mapOf("data" to mapOf("id" to r.to, "type" to "anime"))))
                    },
                    "included" to included(found.map { it.to }),
                )))
            }
            else -> notFound()
        }
    }

    private fun included(ids: List<String>) = anime.filter { it.id in ids }.map {
        mapOf("id" to it.id, "type" to "anime", "attributes" to mapOf(
            "canonicalTitle" to it.canonicalTitle, "subtype" to it.subtype, "episodeCount" to it.episodeCount, "startDate" to it.startDate,
        ))
    }
}
