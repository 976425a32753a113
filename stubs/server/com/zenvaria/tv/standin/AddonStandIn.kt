package com.zenvaria.tv.standin

import com.google.gson.Gson

/**
 * Stands in for a catalog addon server (the addon protocol's manifest and catalog pages):
 * GET /manifest.json lists the catalogs; GET /catalog/{type}/{id}.json and
 * /catalog/{type}/{id}/skip={n}.json give [pageSize] metas from position n of that catalog, computed
 * from the catalogs below. Titles are those of the TMDB stand-in: most metas carry "tmdb:<id>", some
 * only an IMDb-style id, name and year, as addons do. A catalog named in [failing] answers 500.
 */
class AddonStandIn : StandInServer() {
    class Meta(val id: String, val type: String, val name: String, val releaseInfo: String)
    class Catalog(val type: String, val id: String, val name: String, val metas: List<Meta>)

    val catalogs = listOf(
        Catalog("movie", "popular", "Addon Popular Movies", listOf(
            Meta("tmdb:9104", "movie", "Midnight Ferry", "2026"),
            Meta("tmdb:9101", "movie", "The Lantern Keeper", "2026"),
            Meta("tt9000103", "movie", "Paper Crowns", "2026"),
            Meta("tmdb:9106", "movie", "Clockwork Garden", "2025"),
            Meta("tmdb:9107", "movie", "Harbor Lights", "2026"),
            Meta("tmdb:9102", "movie", "Orbit of Ash", "2026"),
            Meta("tmdb:9105", "movie", "The Lantern Keeper II", "2027"),
        )),
        Catalog("series", "fresh", "Addon Fresh Series", listOf(
            Meta("tmdb:7203", "series", "Cinder Roads", "2026"),
            Meta("tt9000202", "series", "The Quiet Office", "2025"),
            Meta("tmdb:7201", "series", "Northwind Station", "2026"),
            Meta("tmdb:7304", "series", "Old Moon Chronicles", "2019"),
        )),
    )

    /** Metas per catalog page. */
    var pageSize = 3

    /** "type/id" of catalogs that fail. */
    val failing = mutableSetOf<String>()

    private val gson = Gson()

    override fun handle(request: Request): Response {
        val path = request.path.trimEnd('/')
        if (path == "/manifest.json") {
            return json(gson.toJson(mapOf(
                "id" to "org.standin.catalogs",
                "version" to "1.0.0",
                "name" to "Stand-in Catalogs",
                "resources" to listOf("catalog"),
                "types" to catalogs.map { it.type }.distinct(),
                "catalogs" to catalogs.map { mapOf("type" to it.type, "id" to it.id, "name" to it.name, "extra" to listOf(mapOf("name" to "skip"))) },
            )))
        }
        val segments = path.removeSuffix(".json").trim('/').split('/')
        if (segments.size !in 3..4 || segments[0] != "catalog") return notFound()
        val catalog = catalogs.firstOrNull { it.type == segments[1] && it.id == segments[2] } ?: return notFound()
        if ("${catalog.type}/${catalog.id}" in failing) return Response(500, """{"error":"catalog unavailable"}""")
        val skip = segments.getOrNull(3)?.takeIf { it.startsWith("skip=") }?.removePrefix("skip=")?.toIntOrNull() ?: 0
        return json(gson.toJson(mapOf("metas" to catalog.metas.drop(skip).take(pageSize))))
    }
}
