package com.zenvaria.tv.standin

import com.google.gson.Gson

/**
 * Stands in for MDBList's public list JSON: GET /lists/{user}/{slug}/json gives the list's entries
 * (id = TMDB id, mediatype "movie" or "show", imdb_id, title, release_year) in rank order, from the
 * lists below (titles of the TMDB stand-in). Lists can be added or changed by a test.
 */
class MdblistStandIn : StandInServer() {
    class Entry(val id: Int, val rank: Int, val title: String, val mediatype: String, val release_year: Int, val imdb_id: String)

    /** Lists by "user/slug". */
    val lists = mutableMapOf(
        "curated/top-10-movies-this-week" to mutableListOf(
            Entry(9102, 2, "Orbit of Ash", "movie", 2026, "tt9000102"),
            Entry(9101, 1, "The Lantern Keeper", "movie", 2026, "tt9000101"),
            Entry(9107, 3, "Harbor Lights", "movie", 2026, "tt9000107"),
            Entry(9103, 4, "Paper Crowns", "movie", 2026, "tt9000103"),
        ),
        "curated/series-worth-a-look" to mutableListOf(
            Entry(7202, 1, "The Quiet Office", "show", 2025, "tt9000202"),
            Entry(7301, 2, "Star Petal Academy", "show", 2026, "tt9000301"),
            Entry(9106, 3, "Clockwork Garden", "movie", 2025, "tt9000106"),
        ),
    )

    private val gson = Gson()

    override fun handle(request: Request): Response {
        val segments = request.path.trim('/').split('/')
        if (segments.size != 4 || segments[0] != "lists" || segments[3] != "json") return notFound()
        val list = lists["${segments[1]}/${segments[2]}"] ?: return notFound()
        return json(gson.toJson(list.sortedBy { it.rank }))
    }
}
