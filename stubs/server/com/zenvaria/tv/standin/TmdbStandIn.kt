/*
 * Serves TMDB-shaped JSON built from tmdb-data.json, checking only the api_key query parameter,
 * though real TMDB also accepts a bearer token. Unknown paths give {"error":"not found"} rather
 * than TMDB's status_code 34 body, and language and append_to_response are ignored.
 */
package com.zenvaria.tv.standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/** The titles, people and extras tmdb-data.json holds; the other stand-ins that name titles read them here. */
fun tmdbData(): JsonObject = JsonParser.parseString(File("stubs/server/com/zenvaria/tv/standin/tmdb-data.json").readText()).asJsonObject

/**
 * Stands in for the TMDB v3 API (api.themoviedb.org/3) and its image host: trending, discover (genres,
 * keywords, first-air date, vote floor, sort), search/multi, movie and TV details, seasons, images,
 * credits, reviews, external ids and find by IMDb id, videos, watch providers, similar titles, people and collections. Everything is computed from
 * tmdb-data.json beside this file; lists are paged 20 a page as TMDB does. Every call needs the api_key
 * the stand-in was started with, else 401. Images (/t/p/{size}/{file}) are small PNGs drawn from the path.
 */
class TmdbStandIn(private val apiKey: String = "standin-tmdb-key") : StandInServer() {
    private val data: JsonObject = tmdbData()
    private val movies = data.getAsJsonArray("movies").map { it.asJsonObject }
    private val shows = data.getAsJsonArray("tv").map { it.asJsonObject }
    private val people = data.getAsJsonArray("people").map { it.asJsonObject }

    val key: String get() = apiKey

    override fun handle(request: Request): Response {
        val path = request.path.removePrefix("/3")
        if (path.startsWith("/t/p/")) return image(path)
        if (request.query["api_key"] != apiKey) {
            return json("""{"status_code":7,"status_message":"Invalid API key","success":false}""", 401)
        }
        val parts = path.trim('/').split('/')
        val q = request.query
        return when {
            // Only the week window of movie and tv trending is served; day and all give 404.
            parts == listOf("trending", "movie", "week") -> page(movies.map { it.withType("movie") }.sortedByDescending { it.num("popularity") }, q)
            parts == listOf("trending", "tv", "week") -> page(shows.map { it.withType("tv") }.sortedByDescending { it.num("popularity") }, q)
            parts == listOf("discover", "movie") -> page(sort(discover(movies, q, "release_date"), q), q)
            parts == listOf("discover", "tv") -> page(sort(discover(shows, q, "first_air_date"), q), q)
            parts == listOf("search", "multi") -> page(search(q["query"].orEmpty()), q)
            parts.size == 2 && parts[0] == "movie" -> find(movies, parts[1])?.let { details(it, "movie") }?.let { json(it.toString()) } ?: notFound()
            parts.size == 2 && parts[0] == "tv" -> find(shows, parts[1])?.let { details(it, "tv") }?.let { json(it.toString()) } ?: notFound()
            parts.size == 4 && parts[0] == "tv" && parts[2] == "season" -> season(parts[1], parts[3])
            parts.size == 3 && parts[2] == "images" -> titleOf(parts)?.let { json(images(it, parts[0]).toString()) } ?: notFound()
            parts.size == 3 && parts[2] == "videos" -> titleOf(parts)?.let { json(videos(parts).toString()) } ?: notFound()
            parts.size == 4 && parts[2] == "watch" && parts[3] == "providers" -> titleOf(parts)?.let { json(providers(parts).toString()) } ?: notFound()
            parts.size == 3 && parts[2] == "credits" -> titleOf(parts)?.let { json(credits(parts).toString()) } ?: notFound()
            parts.size == 3 && parts[2] == "reviews" -> titleOf(parts)?.let { json(reviews(parts).toString()) } ?: notFound()
            parts.size == 3 && parts[2] == "external_ids" -> titleOf(parts)?.let { json((data.getAsJsonObject("external_ids").getAsJsonObject("${parts[0]}:${parts[1]}") ?: JsonObject()).toString()) } ?: notFound()
            parts.size == 3 && parts[2] == "similar" -> titleOf(parts)?.let { t -> page(similar(t, parts[0]), q) } ?: notFound()
            // No external_source is required and the id is always taken as IMDb's; only movie and
            // tv results come back, never person or episode results.
            parts.size == 2 && parts[0] == "find" -> json(findByImdb(parts[1]).toString())
            parts.size == 2 && parts[0] == "person" -> find(people, parts[1])?.let { json(person(it).toString()) } ?: notFound()
            parts.size == 2 && parts[0] == "collection" -> collection(parts[1])
            else -> notFound()
        }
    }

    /** The titles whose external ids carry [imdbId], as find's movie_results and tv_results. */
    private fun findByImdb(imdbId: String) = JsonObject().apply {
        val ids = data.getAsJsonObject("external_ids").entrySet()
            .filter { it.value.asJsonObject.get("imdb_id")?.asString == imdbId }.map { it.key.split(':') }
        add("movie_results", JsonArray().apply { ids.filter { it[0] == "movie" }.mapNotNull { find(movies, it[1]) }.forEach { add(listEntry(it).withType("movie")) } })
        add("tv_results", JsonArray().apply { ids.filter { it[0] == "tv" }.mapNotNull { find(shows, it[1]) }.forEach { add(listEntry(it).withType("tv")) } })
    }

    private fun JsonObject.num(name: String): Double = get(name)?.takeIf { !it.isJsonNull }?.asDouble ?: 0.0
    private fun JsonObject.str(name: String): String = get(name)?.takeIf { !it.isJsonNull }?.asString.orEmpty()
    private fun JsonObject.ints(name: String): List<Int> = getAsJsonArray(name)?.map { it.asInt }.orEmpty()
    private fun JsonObject.withType(type: String): JsonObject = deepCopy().apply { addProperty("media_type", type) }
    private fun find(list: List<JsonObject>, id: String) = list.firstOrNull { it.get("id").asString == id }
    private fun titleOf(parts: List<String>) = when (parts[0]) {
        "movie" -> find(movies, parts[1])
        "tv" -> find(shows, parts[1])
        else -> null
    }

    /** A list entry: the fields TMDB puts on list results, with poster and backdrop paths from the id. */
    private fun listEntry(item: JsonObject): JsonObject = JsonObject().apply {
        listOf("id", "media_type", "title", "name", "overview", "original_language", "release_date", "first_air_date", "popularity", "vote_average", "vote_count")
            .forEach { key -> item.get(key)?.let { add(key, it) } }
        add("genre_ids", item.get("genre_ids") ?: JsonArray())
        addProperty("poster_path", "/poster-${item.get("id").asString}.png")
        addProperty("backdrop_path", "/backdrop-${item.get("id").asString}.png")
    }

    private fun page(items: List<JsonObject>, q: Map<String, String>): Response {
        // Page numbers below 1 become 1 and none is capped, where real TMDB rejects pages outside
        // 1 to 500.
        val pageNo = q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val totalPages = (items.size + PAGE_SIZE - 1) / PAGE_SIZE
        val body = JsonObject().apply {
            addProperty("page", pageNo)
            add("results", JsonArray().apply { items.drop((pageNo - 1) * PAGE_SIZE).take(PAGE_SIZE).forEach { add(listEntry(it)) } })
            addProperty("total_pages", totalPages)
            addProperty("total_results", items.size)
        }
        return json(body.toString())
    }

    /** with_genres / with_keywords: "," means all of, "|" means any of. */
    private fun matches(have: List<Int>, filter: String?): Boolean {
        if (filter.isNullOrBlank()) return true
        return if ('|' in filter) filter.split('|').any { it.trim().toIntOrNull() in have }
        else filter.split(',').all { it.trim().toIntOrNull() in have }
    }

    /**
     * Discover parameters not read here, such as without_genres or with_original_language, filter
     * nothing, and either date parameter pair works on both endpoints.
     */
    private fun discover(list: List<JsonObject>, q: Map<String, String>, dateField: String): List<JsonObject> = list.filter { item ->
        matches(item.ints("genre_ids"), q["with_genres"]) &&
            matches(item.ints("keywords"), q["with_keywords"]) &&
            (q["first_air_date.gte"] ?: q["primary_release_date.gte"])?.let { item.str(dateField) >= it } != false &&
            (q["first_air_date.lte"] ?: q["primary_release_date.lte"])?.let { item.str(dateField) <= it } != false &&
            q["vote_count.gte"]?.toDoubleOrNull()?.let { item.num("vote_count") >= it } != false &&
            q["vote_average.gte"]?.toDoubleOrNull()?.let { item.num("vote_average") >= it } != false
    }

    private fun sort(list: List<JsonObject>, q: Map<String, String>): List<JsonObject> {
        val sortBy = q["sort_by"] ?: "popularity.desc"
        val field = sortBy.substringBeforeLast('.').let { if (it == "primary_release_date") "release_date" else it }
        val byField: (JsonObject) -> Comparable<*> = { item ->
            if (field.endsWith("date")) item.str(field).ifEmpty { item.str("release_date") + item.str("first_air_date") } else item.num(field)
        }
        val sorted = list.sortedWith(compareBy(byField))
        return if (sortBy.endsWith(".desc")) sorted.reversed() else sorted
    }

    private fun search(query: String): List<JsonObject> {
        val needle = query.trim().lowercase()
        if (needle.isEmpty()) return emptyList()
        // People go through listEntry, so person hits carry poster_path and no profile_path or
        // known_for, unlike real search results.
        val hits = movies.filter { it.str("title").lowercase().contains(needle) }.map { it.withType("movie") } +
            shows.filter { it.str("name").lowercase().contains(needle) }.map { it.withType("tv") } +
            people.filter { it.str("name").lowercase().contains(needle) }.map { it.withType("person") }
        return hits.sortedByDescending { it.num("popularity") }
    }

    private fun details(item: JsonObject, type: String): JsonObject = listEntry(item).apply {
        remove("genre_ids")
        // Genres carry only an id, without the name real details include.
        add("genres", JsonArray().apply { item.ints("genre_ids").forEach { g -> add(JsonObject().apply { addProperty("id", g) }) } })
        if (type == "movie") {
            item.get("runtime")?.let { add("runtime", it) }
            item.get("budget")?.let { add("budget", it) }
            data.getAsJsonArray("collections").map { it.asJsonObject }.firstOrNull { it.get("id") == item.get("collection") }
                ?.let { add("belongs_to_collection", it) }
        } else {
            add("episode_run_time", item.get("episode_run_time") ?: JsonArray())
            add("networks", item.get("networks") ?: JsonArray())
            add("seasons", item.get("seasons") ?: JsonArray())
            addProperty("number_of_seasons", item.getAsJsonArray("seasons")?.size() ?: 0)
        }
    }

    private fun season(showId: String, seasonNo: String): Response {
        val show = find(shows, showId) ?: return notFound()
        val season = show.getAsJsonArray("seasons")?.map { it.asJsonObject }?.firstOrNull { it.get("season_number").asString == seasonNo }
            ?: return notFound()
        val episodes = JsonArray()
        repeat(season.get("episode_count").asInt) { index ->
            episodes.add(JsonObject().apply {
                addProperty("episode_number", index + 1)
                addProperty("season_number", seasonNo.toInt())
                addProperty("name", "Episode ${index + 1}")
                addProperty("air_date", java.time.LocalDate.parse(season.str("air_date")).plusWeeks(index.toLong()).toString())
                addProperty("runtime", show.ints("episode_run_time").firstOrNull() ?: 0)
                addProperty("still_path", "/still-$showId-$seasonNo-${index + 1}.png")
            })
        }
        return json(JsonObject().apply {
            addProperty("season_number", seasonNo.toInt())
            add("air_date", season.get("air_date"))
            add("episodes", episodes)
        }.toString())
    }

    private fun images(item: JsonObject, type: String) = JsonObject().apply {
        val id = item.get("id").asString
        add("logos", JsonArray().apply {
            // The same two logos, one backdrop and one poster come back whatever
            // include_image_language asks.
            add(JsonObject().apply { addProperty("file_path", "/logo-$type-$id-en.png"); addProperty("iso_639_1", "en"); addProperty("vote_average", 5.3); addProperty("width", 800) })
            add(JsonObject().apply { addProperty("file_path", "/logo-$type-$id.png"); add("iso_639_1", null); addProperty("vote_average", 4.0); addProperty("width", 500) })
        })
        add("backdrops", JsonArray().apply { add(JsonObject().apply { addProperty("file_path", "/backdrop-$id.png"); addProperty("width", 1280) }) })
        add("posters", JsonArray().apply { add(JsonObject().apply { addProperty("file_path", "/poster-$id.png"); addProperty("width", 500) }) })
    }

    private fun videos(parts: List<String>) = JsonObject().apply {
        add("results", data.getAsJsonObject("videos").getAsJsonArray("${parts[0]}:${parts[1]}") ?: JsonArray())
    }

    private fun providers(parts: List<String>) = JsonObject().apply {
        val byRegion = data.getAsJsonObject("providers").getAsJsonObject("${parts[0]}:${parts[1]}") ?: JsonObject()
        add("results", JsonObject().apply {
            byRegion.entrySet().forEach { (region, names) ->
                add(region, JsonObject().apply {
                    add("flatrate", JsonArray().apply {
                        names.asJsonArray.forEachIndexed { i, name ->
                            add(JsonObject().apply {
                                // Provider ids come from list position, and there is no link or
                                // rent and buy lists as real watch providers give.
                                addProperty("provider_id", 100 + i)
                                addProperty("provider_name", name.asString)
                                addProperty("logo_path", "/provider-${name.asString.lowercase().replace(' ', '-')}.png")
                            })
                        }
                    })
                })
            }
        })
    }

    /** The cast of a title: the people whose known-for titles include it, most popular first. */
    private fun credits(parts: List<String>) = JsonObject().apply {
        // Cast entries lack character and order, and there is no crew array.
        add("cast", JsonArray().apply {
            people.filter { p -> p.getAsJsonArray("known_for").any { it.asJsonObject.str("media_type") == parts[0] && it.asJsonObject.get("id").asString == parts[1] } }
                .sortedByDescending { it.num("popularity") }
                .forEach { p -> add(JsonObject().apply { add("id", p.get("id")); add("name", p.get("name")); addProperty("profile_path", "/person-${p.get("id").asString}.png") }) }
        })
    }

    /**
     * Reviews are not paged here; real TMDB wraps them in page and total_pages.
     */
    private fun reviews(parts: List<String>) = JsonObject().apply {
        add("results", data.getAsJsonObject("reviews").getAsJsonArray("${parts[0]}:${parts[1]}") ?: JsonArray())
    }

    /** Titles of the same kind sharing a genre, the most shared genres first. */
    private fun similar(item: JsonObject, type: String): List<JsonObject> {
        val genres = item.ints("genre_ids").toSet()
        return (if (type == "movie") movies else shows)
            .filter { it.get("id") != item.get("id") }
            .map { it to it.ints("genre_ids").count(genres::contains) }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<JsonObject, Int>> { it.second }.thenByDescending { it.first.num("popularity") })
            .map { it.first.withType(type) }
    }

    private fun person(p: JsonObject) = JsonObject().apply {
        listOf("id", "name", "known_for_department", "popularity", "biography").forEach { add(it, p.get(it)) }
        addProperty("profile_path", "/person-${p.get("id").asString}.png")
        val credits = p.getAsJsonArray("known_for").map { it.asJsonObject }.mapNotNull { ref ->
            val type = ref.str("media_type")
            find(if (type == "movie") movies else shows, ref.get("id").asString)?.let { listEntry(it.withType(type)) }
        }
        // combined_credits is always embedded; real person details add it only when
        // append_to_response asks.
        add("combined_credits", JsonObject().apply { add("cast", JsonArray().apply { credits.forEach(::add) }) })
    }

    private fun collection(id: String): Response {
        val c = data.getAsJsonArray("collections").map { it.asJsonObject }.firstOrNull { it.get("id").asString == id } ?: return notFound()
        val parts = movies.filter { it.get("collection")?.asString == id }.sortedBy { it.str("release_date") }
        return json(c.deepCopy().apply {
            add("parts", JsonArray().apply { parts.forEach { add(listEntry(it.withType("movie"))) } })
        }.toString())
    }

    /** A small PNG whose colour comes from the image path, so each title's artwork differs. */
    private fun image(path: String): Response {
        // Every size segment gives the same 16 by 9 picture; real sizes scale the image.
        val rgb = path.hashCode() and 0xFFFFFF
        val img = BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 16) for (y in 0 until 9) img.setRGB(x, y, rgb)
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        return Response(200, "", "image/png", bytes = out.toByteArray())
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
