package com.zenvaria.tv.standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Instant

/**
 * Stands in for the Trakt API (device login, sync, scrobble, watchlist, hidden items, show
 * progress, users' lists) and for the Supabase function that forwards Trakt token requests
 * (POST /proxy?path=<trakt path>&method=POST). One account; its catalogue of shows and movies is the
 * TMDB stand-in's data (tmdb-data.json); watched history, paused playback and the watchlist are stored
 * from what the app sends.
 * Device login is a plain sign-in: the token poll answers 400 authorization_pending until [approve]
 * is called with the user code.
 */
class TraktStandIn : StandInServer() {
    class Show(val trakt: Int, val tmdb: Int, val title: String, val year: Int, val seasons: List<Int>)
    class Movie(val trakt: Int, val tmdb: Int, val title: String, val year: Int)
    class Watch(val id: Long, val tmdb: Int, val season: Int?, val episode: Int?, val watchedAt: String)
    class Playback(val id: Long, val tmdb: Int, val season: Int?, val episode: Int?, var progress: Float, var pausedAt: String)
    class Listed(val type: String, val tmdb: Int, val listedAt: String)

    private val data = tmdbData()

    /** The TMDB stand-in's series; seasons are episode counts by season number (season 0 holds specials). */
    val shows = data.getAsJsonArray("tv").map { it.asJsonObject }.mapIndexed { index, show ->
        val counts = show.getAsJsonArray("seasons").associate { it.asJsonObject.get("season_number").asInt to it.asJsonObject.get("episode_count").asInt }
        Show(1001 + index, show.get("id").asInt, show.get("name").asString, show.get("first_air_date").asString.take(4).toInt(),
            (0..(counts.keys.maxOrNull() ?: 0)).map { counts[it] ?: 0 })
    }
    val movies = data.getAsJsonArray("movies").map { it.asJsonObject }.mapIndexed { index, movie ->
        Movie(2001 + index, movie.get("id").asInt, movie.get("title").asString, movie.get("release_date").asString.take(4).toInt())
    }

    private val gson = Gson()
    private var nextId = 1L
    private val deviceCodes = mutableMapOf<String, String>()
    private val approved = mutableSetOf<String>()
    private val tokens = mutableSetOf<String>()
    private val refreshTokens = mutableSetOf<String>()
    val history = mutableListOf<Watch>()
    val playback = mutableListOf<Playback>()
    val watchlist = mutableListOf<Listed>()
    /** Users' lists by slug. */
    val lists = mutableMapOf<String, MutableList<Listed>>()
    val hiddenShows = mutableSetOf<Int>()
    val scrobbles = mutableListOf<String>()
    private var lastActivity = Instant.parse("2026-01-01T00:00:00Z")

    /** Approves the device code shown as [userCode]; the next poll returns a token. */
    @Synchronized
    fun approve(userCode: String) {
        deviceCodes.entries.filter { it.value == userCode }.forEach { approved += it.key }
    }

    /** The user code of the last device code the app asked for. */
    @Synchronized
    fun lastUserCode(): String? = deviceCodes.values.lastOrNull()

    /** Ends every issued access token (as Trakt does once a token expires). */
    @Synchronized
    fun expireTokens() = tokens.clear()

    /** Records an episode or movie (season null) as watched at [at]. */
    @Synchronized
    fun watch(tmdb: Int, season: Int?, episode: Int?, at: String) {
        history += Watch(nextId++, tmdb, season, episode, at)
        touch(at)
    }

    @Synchronized
    fun pause(tmdb: Int, season: Int?, episode: Int?, progress: Float, at: String) {
        playback.removeAll { it.tmdb == tmdb && it.season == season && it.episode == episode }
        playback += Playback(nextId++, tmdb, season, episode, progress, at)
        touch(at)
    }

    @Synchronized
    fun list(type: String, tmdb: Int, at: String) {
        watchlist += Listed(type, tmdb, at)
    }

    @Synchronized
    fun addToList(slug: String, type: String, tmdb: Int, at: String) {
        lists.getOrPut(slug) { mutableListOf() } += Listed(type, tmdb, at)
    }

    /** A few watched episodes, a paused movie, watchlist and list entries: the account a run starts with. */
    fun withSampleAccount(): TraktStandIn = apply {
        watch(7201, 1, 1, "2026-01-10T20:00:00Z")
        watch(7201, 1, 2, "2026-01-11T20:00:00Z")
        watch(7202, 1, 1, "2026-01-12T20:00:00Z")
        pause(9104, null, null, 35f, "2026-01-13T21:00:00Z")
        list("movie", 9107, "2026-01-05T00:00:00Z")
        list("show", 7203, "2026-01-08T00:00:00Z")
        addToList("favourites", "movie", 9101, "2026-01-02T00:00:00Z")
    }

    private fun touch(at: String) {
        val time = Instant.parse(at)
        if (time.isAfter(lastActivity)) lastActivity = time
    }

    private fun now() = Instant.now().toString().also { touch(it) }

    @Synchronized
    override fun handle(request: Request): Response {
        val path = request.path.trimEnd('/')
        if (path == "/proxy") {
            val target = request.query["path"] ?: return json("""{"error":"path missing"}""", 400)
            return handle(Request(request.query["method"] ?: "POST", target, emptyMap(), request.headers, request.body))
        }
        when (path) {
            "/oauth/device/code" -> {
                val device = "dc${nextId++}"
                val user = "U${1000 + deviceCodes.size}"
                deviceCodes[device] = user
                // The expires_in and interval values are never enforced: a device code stays valid
                // until its token is fetched, and fast polling gets no slow-down reply, whereas
                // Trakt answers 410 for an expired code and 429 when polled too fast.
                return json("""{"device_code":"$device","user_code":"$user","verification_url":"http://127.0.0.1/activate","expires_in":600,"interval":1}""")
            }
            "/oauth/device/token" -> {
                val code = body(request).get("code")?.asString
                // Unknown codes and codes whose token was already issued both get 404 here, while
                // Trakt answers 409 for a code that was already used.
                if (code == null || code !in deviceCodes) return json("""{"error":"invalid_grant"}""", 404)
                if (code !in approved) return json("""{"error":"authorization_pending"}""", 400)
                approved -= code
                deviceCodes -= code
                return issueToken()
            }
            "/oauth/token" -> {
                // No client_id or client_secret is checked here or in the device token request,
                // though Trakt requires both.
                val refresh = body(request).get("refresh_token")?.asString
                if (refresh == null || !refreshTokens.remove(refresh)) return json("""{"error":"invalid_grant"}""", 401)
                return issueToken()
            }
        }
        val segments = path.split('/').filter { it.isNotEmpty() }
        // Users' lists are public: no token needed.
        if (segments.size >= 5 && segments[0] == "users" && segments[2] == "lists" && segments[4] == "items") {
            val items = lists[segments[3]] ?: return notFound()
            val type = segments.getOrNull(5)
            return paged(request, items.filter { type == null || "${it.type}s" == type }
                .map { mapOf("listed_at" to it.listedAt, "type" to it.type, it.type to mediaJson(it.type, it.tmdb)) })
        }
        // Only the bearer token is checked; the trakt-api-key and trakt-api-version headers that
        // Trakt requires on every call are never read, including on the list route above.
        val token = request.headers["authorization"]?.removePrefix("Bearer ")
        if (token == null || token !in tokens) return json("""{"error":"invalid_token"}""", 401)
        return when {
            path == "/sync/watched/shows" -> json(gson.toJson(watchedShows()))
            // This progress reply has no seasons array and counts every episode in the catalogue
            // as aired, unlike Trakt, whose progress lists seasons and counts only episodes that
            // have aired.
            segments.size == 4 && segments[0] == "shows" && segments[2] == "progress" -> showProgress(segments[1].toInt(), request.query["specials"] == "true")
            path == "/sync/playback" && request.method == "GET" -> paged(request, playback.sortedByDescending { it.pausedAt }.map(::playbackJson))
            segments.size == 3 && segments[0] == "sync" && segments[1] == "playback" && request.method == "DELETE" ->
                if (playback.removeAll { it.id == segments[2].toLong() }) Response(204, "") else notFound()
            path == "/sync/history" -> json(gson.toJson(mapOf("added" to changeHistory(body(request), add = true))), 201)
            path == "/sync/history/remove" -> json(gson.toJson(mapOf("deleted" to changeHistory(body(request), add = false))))
            path == "/sync/history/episodes" || path == "/sync/history/movies" -> {
                val episodes = path.endsWith("episodes")
                // Only start_at narrows the history; an end_at parameter, which Trakt accepts, is
                // ignored.
                val since = request.query["start_at"]
                paged(request, history.filter { (it.season != null) == episodes && (since == null || it.watchedAt >= since) }
                    .sortedByDescending { it.watchedAt }.map(::historyJson))
            }
            path == "/sync/last_activities" -> {
                val at = lastActivity.toString()
                // One timestamp fills every field, while Trakt reports a separate time for each
                // kind of change.
                json("""{"all":"$at","movies":{"watched_at":"$at","paused_at":"$at"},"episodes":{"watched_at":"$at","paused_at":"$at"}}""")
            }
            segments.take(3) == listOf("users", "me", "watchlist") -> watchlistPage(request, segments.getOrNull(3))
            path == "/sync/watchlist" || path == "/sync/watchlist/remove" -> changeWatchlist(body(request), add = path == "/sync/watchlist")
            segments.size == 2 && segments[0] == "scrobble" -> scrobble(segments[1], body(request))
            // The section named in the path is ignored and only shows come back, whereas Trakt
            // returns the hidden items of the requested section.
            segments.size == 3 && segments[0] == "users" && segments[1] == "hidden" ->
                paged(request, hiddenShows.mapNotNull { tmdb -> shows.firstOrNull { it.tmdb == tmdb } }.map { mapOf("type" to "show", "show" to showJson(it)) })
            else -> notFound()
        }
    }

    private fun issueToken(): Response {
        val access = "at${nextId++}"
        val refresh = "rt${nextId++}"
        tokens += access
        refreshTokens += refresh
        return json("""{"access_token":"$access","refresh_token":"$refresh","expires_in":7776000,"scope":"public"}""")
    }

    private fun body(request: Request): JsonObject =
        runCatching { JsonParser.parseString(request.body).asJsonObject }.getOrNull() ?: JsonObject()

    /**
     * Ids carry only trakt and tmdb here; Trakt's media objects also carry a slug and further ids.
     */
    private fun showJson(show: Show) = mapOf("title" to show.title, "year" to show.year, "ids" to mapOf("trakt" to show.trakt, "tmdb" to show.tmdb))
    private fun movieJson(movie: Movie) = mapOf("title" to movie.title, "year" to movie.year, "ids" to mapOf("trakt" to movie.trakt, "tmdb" to movie.tmdb))

    private fun mediaJson(type: String, tmdb: Int): Any? =
        if (type == "show") shows.firstOrNull { it.tmdb == tmdb }?.let(::showJson) else movies.firstOrNull { it.tmdb == tmdb }?.let(::movieJson)

    private fun watchedShows() = history.filter { it.season != null }.groupBy { it.tmdb }.mapNotNull { (tmdb, watches) ->
        val show = shows.firstOrNull { it.tmdb == tmdb } ?: return@mapNotNull null
        mapOf(
            "show" to showJson(show),
            "last_watched_at" to watches.maxOf { it.watchedAt },
            "last_updated_at" to watches.maxOf { it.watchedAt },
            "seasons" to watches.groupBy { it.season!! }.toSortedMap().map { (season, inSeason) ->
                mapOf("number" to season, "episodes" to inSeason.groupBy { it.episode!! }.toSortedMap().map { (number, plays) ->
                    mapOf("number" to number, "last_watched_at" to plays.maxOf { it.watchedAt })
                })
            }
        )
    }

    /** aired and completed count the show's episodes (specials only when asked); next is the first unwatched after the last watched. */
    private fun showProgress(traktId: Int, specials: Boolean): Response {
        val show = shows.firstOrNull { it.trakt == traktId } ?: return notFound()
        val episodes = show.seasons.withIndex().filter { specials || it.index > 0 }.flatMap { (season, count) -> (1..count).map { season to it } }
        val watches = history.filter { it.tmdb == show.tmdb && it.season != null }
        val watched = episodes.filter { (s, e) -> watches.any { it.season == s && it.episode == e } }
        val last = watches.maxByOrNull { it.watchedAt }
        val lastIndex = last?.let { episodes.indexOf(it.season!! to it.episode!!) } ?: -1
        val next = episodes.drop(lastIndex + 1).firstOrNull { it !in watched }
        return json(gson.toJson(mapOf(
            "aired" to episodes.size,
            "completed" to watched.size,
            "last_watched_at" to last?.watchedAt,
            "next_episode" to next?.let { (s, e) -> mapOf("season" to s, "number" to e, "title" to "Episode $e") }
        )))
    }

    private fun playbackJson(item: Playback): Map<String, Any?> {
        val show = shows.firstOrNull { it.tmdb == item.tmdb }
        return if (item.season != null && show != null) {
            mapOf("id" to item.id, "progress" to item.progress, "paused_at" to item.pausedAt, "type" to "episode", "show" to showJson(show),
                "episode" to mapOf("season" to item.season, "number" to item.episode, "title" to "Episode ${item.episode}"))
        } else {
            mapOf("id" to item.id, "progress" to item.progress, "paused_at" to item.pausedAt, "type" to "movie", "movie" to mediaJson("movie", item.tmdb))
        }
    }

    private fun historyJson(item: Watch): Map<String, Any?> = if (item.season != null) {
        mapOf("id" to item.id, "watched_at" to item.watchedAt, "type" to "episode", "show" to mediaJson("show", item.tmdb),
            "episode" to mapOf("season" to item.season, "number" to item.episode))
    } else {
        mapOf("id" to item.id, "watched_at" to item.watchedAt, "type" to "movie", "movie" to mediaJson("movie", item.tmdb))
    }

    /** Pages by page/limit (default 10) with Trakt's pagination headers. */
    private fun paged(request: Request, items: List<Any>): Response {
        val limit = request.query["limit"]?.toIntOrNull()?.coerceAtLeast(1) ?: 10
        val page = request.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val pageCount = maxOf(1, (items.size + limit - 1) / limit)
        val slice = items.drop((page - 1) * limit).take(limit)
        return Response(200, gson.toJson(slice), headers = mapOf(
            "X-Pagination-Page" to "$page", "X-Pagination-Limit" to "$limit",
            "X-Pagination-Page-Count" to "$pageCount", "X-Pagination-Item-Count" to "${items.size}"))
    }

    /** type "movies"/"shows" filters; sort "added" (default) is newest listed first, "title" by title. */
    private fun watchlistPage(request: Request, type: String?): Response {
        val segments = request.path.split('/').filter { it.isNotEmpty() }
        val sort = segments.getOrNull(4)
        val items = watchlist.filter { type == null || "${it.type}s" == type }
            .let { list -> if (sort == "title") list.sortedBy { (mediaJson(it.type, it.tmdb) as? Map<*, *>)?.get("title") as? String } else list.sortedByDescending { it.listedAt } }
            .map { mapOf("listed_at" to it.listedAt, "type" to it.type, it.type to mediaJson(it.type, it.tmdb)) }
        return paged(request, items)
    }

    private fun tmdbIds(array: JsonArray?): List<Pair<Int, JsonObject>> =
        array?.mapNotNull { element -> element.asJsonObject.let { obj -> obj.getAsJsonObject("ids")?.get("tmdb")?.asInt?.let { it to obj } } }.orEmpty()

    private fun changeHistory(body: JsonObject, add: Boolean): Map<String, Int> {
        val at = now()
        var movieCount = 0
        var episodeCount = 0
        tmdbIds(body.getAsJsonArray("movies")).forEach { (tmdb, _) ->
            if (add) history += Watch(nextId++, tmdb, null, null, at) else history.removeAll { it.tmdb == tmdb && it.season == null }
            movieCount++
        }
        tmdbIds(body.getAsJsonArray("shows")).forEach { (tmdb, show) ->
            show.getAsJsonArray("seasons")?.forEach { seasonElement ->
                val season = seasonElement.asJsonObject
                val number = season.get("number").asInt
                season.getAsJsonArray("episodes")?.forEach { episodeElement ->
                    val episode = episodeElement.asJsonObject.get("number").asInt
                    if (add) history += Watch(nextId++, tmdb, number, episode, at)
                    else history.removeAll { it.tmdb == tmdb && it.season == number && it.episode == episode }
                    episodeCount++
                }
            }
        }
        return mapOf("movies" to movieCount, "episodes" to episodeCount)
    }

    private fun changeWatchlist(body: JsonObject, add: Boolean): Response {
        var count = 0
        listOf("movies" to "movie", "shows" to "show").forEach { (key, type) ->
            tmdbIds(body.getAsJsonArray(key)).forEach { (tmdb, _) ->
                watchlist.removeAll { it.type == type && it.tmdb == tmdb }
                if (add) watchlist += Listed(type, tmdb, now())
                count++
            }
        }
        return json(gson.toJson(mapOf(if (add) "added" to mapOf("items" to count) else "deleted" to mapOf("items" to count))), if (add) 201 else 200)
    }

    /** start/pause store paused playback; stop at 80 % or more becomes a watch, below it a pause. */
    private fun scrobble(action: String, body: JsonObject): Response {
        val progress = body.get("progress")?.asFloat ?: 0f
        val movie = body.getAsJsonObject("movie")?.getAsJsonObject("ids")?.get("tmdb")?.asInt
        val show = body.getAsJsonObject("show")?.getAsJsonObject("ids")?.get("tmdb")?.asInt
        val episode = body.getAsJsonObject("episode")
        val tmdb = movie ?: show ?: return json("""{"error":"no item"}""", 422)
        val season = episode?.get("season")?.asInt
        val number = episode?.get("number")?.asInt
        val at = now()
        scrobbles += "$action:$tmdb:${season ?: ""}:${number ?: ""}:${progress.toInt()}"
        if (action == "stop" && progress >= 80f) {
            playback.removeAll { it.tmdb == tmdb && it.season == season && it.episode == number }
            history += Watch(nextId++, tmdb, season, number, at)
        } else {
            pause(tmdb, season, number, progress, at)
        }
        // A stop below 80 % is echoed with action stop here, whereas Trakt reports it as pause;
        // Trakt also answers 409 when the same item was just scrobbled, which this never does.
        return json("""{"id":${nextId++},"action":"${if (action == "stop" && progress >= 80f) "scrobble" else action}","progress":$progress}""", 201)
    }
}
