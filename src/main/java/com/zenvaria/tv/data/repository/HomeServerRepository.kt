package com.zenvaria.tv.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.model.StreamSource
import com.zenvaria.tv.util.Constants
import com.zenvaria.tv.util.settingsDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** A paired home media server: where it answers and the token its calls carry. */
data class HomeServerConnection(
    val id: String,
    val name: String,
    val serverUrl: String,
    val accessToken: String,
)

/** A Plex PIN login in progress: the code the user enters on the link page, polled by [id]. */
data class PlexPinAuthSession(
    val id: String,
    val code: String,
    val expiresIn: Int,
    val interval: Int,
    val linkUrl: String,
)

/** One library section of a paired server, a candidate for a home row. */
data class HomeServerCatalogCandidate(
    val connectionId: String,
    val serverName: String,
    val sectionKey: String,
    val title: String,
    val mediaType: MediaType,
)

/** A title of a home server's library section, with the TMDB and IMDb ids its guids give. */
data class HomeServerCatalogItem(
    val serverItemId: String,
    val title: String,
    val year: Int?,
    val mediaType: MediaType,
    val tmdbId: Int?,
    val imdbId: String?,
)

/** Paired servers, a JSON list of [HomeServerConnection]. */
val HOME_SERVER_CONNECTIONS_KEY = stringPreferencesKey("home_server_connections")
private val PLEX_CLIENT_ID_KEY = stringPreferencesKey("plex_client_identifier")

/**
 * Home media servers paired through Plex's PIN login (Constants.PLEX_TV_URL): the PIN request and
 * poll, the account's server (its connection and access token), the paired servers and their
 * library sections, their titles in progress, the sources they hold for a title and the playback
 * reports of those sources.
 */
@Singleton
class HomeServerRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val okHttpClient: OkHttpClient,
) {
    private val gson = Gson()
    private val connectionsType = object : TypeToken<List<HomeServerConnection>>() {}.type

    val connections: Flow<List<HomeServerConnection>> =
        context.settingsDataStore.data.map { decode(it[HOME_SERVER_CONNECTIONS_KEY]) }

    suspend fun currentConnections(): List<HomeServerConnection> = connections.first()

    private fun decode(json: String?): List<HomeServerConnection> =
        json?.takeIf { it.isNotBlank() }?.let { runCatching { gson.fromJson<List<HomeServerConnection>>(it, connectionsType) }.getOrNull() }.orEmpty()

    private suspend fun clientId(): String {
        context.settingsDataStore.data.first()[PLEX_CLIENT_ID_KEY]?.let { return it }
        val id = UUID.randomUUID().toString()
        context.settingsDataStore.edit { if (it[PLEX_CLIENT_ID_KEY] == null) it[PLEX_CLIENT_ID_KEY] = id }
        return context.settingsDataStore.data.first()[PLEX_CLIENT_ID_KEY] ?: id
    }

    private suspend fun plexRequest(url: String, token: String? = null): Request.Builder = Request.Builder().url(url)
        .header("Accept", "application/json")
        .header("X-Plex-Product", "Zenvaria")
        .header("X-Plex-Client-Identifier", clientId())
        .apply { if (token != null) header("X-Plex-Token", token) }

    private suspend fun call(request: Request): String = withContext(Dispatchers.IO) {
        okHttpClient.newCall(request).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val message = runCatching { JSONObject(body).getJSONArray("errors").getJSONObject(0).getString("message") }.getOrNull()
                throw IllegalStateException(message ?: "Server answered ${resp.code}")
            }
            body
        }
    }

    private val plexTv get() = Constants.PLEX_TV_URL.trimEnd('/')

    /** A new PIN for the user to enter on the link page. */
    suspend fun requestPlexPin(): Result<PlexPinAuthSession> = runCatching {
        val request = plexRequest("$plexTv/api/v2/pins?strong=false").post("".toRequestBody("application/json".toMediaType())).build()
        val pin = JSONObject(call(request))
        PlexPinAuthSession(pin.get("id").toString(), pin.getString("code"), pin.optInt("expiresIn", 900), 2, "$plexTv/link")
    }

    /** The account token once the PIN is claimed, null while it is not. */
    suspend fun pollPlexPinAuth(id: String): Result<String?> = runCatching {
        val pin = JSONObject(call(plexRequest("$plexTv/api/v2/pins/$id").get().build()))
        pin.optString("authToken").takeIf { !pin.isNull("authToken") && it.isNotBlank() }
    }

    /**
     * Finds the account's server (the one answering at [serverUrl], else the first), checks that it
     * answers with its own token and keeps it among the paired servers.
     */
    suspend fun connectPlexAccount(token: String, serverUrl: String, name: String): Result<HomeServerConnection> = runCatching {
        val resources = JSONArray(call(plexRequest("$plexTv/api/v2/resources?includeHttps=1", token).get().build()))
        val servers = (0 until resources.length()).map { resources.getJSONObject(it) }
            .filter { it.optString("provides").split(',').contains("server") }
        if (servers.isEmpty()) error("No server on this account")
        val wanted = serverUrl.trim().trimEnd('/')
        fun uris(server: JSONObject) = server.optJSONArray("connections")?.let { c -> (0 until c.length()).map { c.getJSONObject(it).getString("uri").trimEnd('/') } }.orEmpty()
        val server = servers.firstOrNull { wanted.isNotEmpty() && wanted in uris(it) } ?: servers.first()
        val url = wanted.ifEmpty { uris(server).firstOrNull() ?: error("Server has no connection") }
        val accessToken = server.optString("accessToken").ifBlank { token }
        call(plexRequest("$url/identity", accessToken).get().build())
        val connection = HomeServerConnection(server.optString("clientIdentifier").ifBlank { url }, name.ifBlank { server.optString("name") }, url, accessToken)
        context.settingsDataStore.edit { prefs ->
            val updated = decode(prefs[HOME_SERVER_CONNECTIONS_KEY]).filterNot { it.id == connection.id } + connection
            prefs[HOME_SERVER_CONNECTIONS_KEY] = gson.toJson(updated)
        }
        connection
    }

    /** The movie and show sections of every paired server; a server that does not answer adds none. */
    suspend fun getCatalogCandidates(): List<HomeServerCatalogCandidate> = currentConnections().flatMap { connection ->
        runCatching {
            val dirs = JSONObject(call(plexRequest("${connection.serverUrl}/library/sections", connection.accessToken).get().build()))
                .getJSONObject("MediaContainer").optJSONArray("Directory") ?: JSONArray()
            (0 until dirs.length()).map { dirs.getJSONObject(it) }.mapNotNull { dir ->
                val type = when (dir.optString("type")) { "movie" -> MediaType.MOVIE; "show" -> MediaType.TV; else -> return@mapNotNull null }
                HomeServerCatalogCandidate(connection.id, connection.name, dir.getString("key"), dir.getString("title"), type)
            }
        }.getOrDefault(emptyList())
    }

    /**
     * A window of a library section's titles ([sectionRef] is "connectionId/sectionKey"), and whether
     * the section has more after it.
     */
    suspend fun getCatalogItems(sectionRef: String, offset: Int, limit: Int): Pair<List<HomeServerCatalogItem>, Boolean> {
        val connection = currentConnections().firstOrNull { it.id == sectionRef.substringBeforeLast('/') } ?: return emptyList<HomeServerCatalogItem>() to false
        val body = JSONObject(call(plexRequest(
            "${connection.serverUrl}/library/sections/${sectionRef.substringAfterLast('/')}/all?includeGuids=1&X-Plex-Container-Start=$offset&X-Plex-Container-Size=$limit",
            connection.accessToken,
        ).get().build())).getJSONObject("MediaContainer")
        val items = body.optJSONArray("Metadata") ?: JSONArray()
        val titles = (0 until items.length()).map { items.getJSONObject(it) }.map { item ->
            val ids = guids(item)
            HomeServerCatalogItem(
                serverItemId = item.getString("ratingKey"),
                title = item.optString("title"),
                year = item.optInt("year").takeIf { it > 0 },
                mediaType = if (item.optString("type") == "show") MediaType.TV else MediaType.MOVIE,
                tmdbId = ids.firstOrNull { it.startsWith("tmdb://") }?.removePrefix("tmdb://")?.toIntOrNull(),
                imdbId = ids.firstOrNull { it.startsWith("imdb://") }?.removePrefix("imdb://"),
            )
        }
        return titles to (offset + titles.size < body.optInt("totalSize", offset + titles.size))
    }

    /** The paired server each item id was last found on, for its playback reports. */
    private val itemConnections = ConcurrentHashMap<String, String>()

    private suspend fun metadata(connection: HomeServerConnection, path: String): List<JSONObject> {
        val items = JSONObject(call(plexRequest("${connection.serverUrl}$path", connection.accessToken).get().build()))
            .getJSONObject("MediaContainer").optJSONArray("Metadata") ?: JSONArray()
        return (0 until items.length()).map { items.getJSONObject(it) }
    }

    private fun guids(item: JSONObject): Set<String> =
        item.optJSONArray("Guid")?.let { g -> (0 until g.length()).map { g.getJSONObject(it).optString("id") } }.orEmpty().toSet()

    /**
     * What each paired server has in progress (its On Deck), with the TMDB id of the film or show;
     * an item without one, or a server that does not answer, adds none.
     */
    suspend fun getResumeItems(): List<HomeServerResumeItem> = currentConnections().flatMap { connection ->
        runCatching {
            metadata(connection, "/library/onDeck").mapNotNull { item ->
                val isEpisode = item.optString("type") == "episode"
                val titleKey = if (isEpisode) item.getString("grandparentRatingKey") else item.getString("ratingKey")
                val title = metadata(connection, "/library/metadata/$titleKey?includeGuids=1").firstOrNull() ?: return@mapNotNull null
                val tmdbId = guids(title).firstOrNull { it.startsWith("tmdb://") }?.removePrefix("tmdb://")?.toIntOrNull() ?: return@mapNotNull null
                val itemId = item.getString("ratingKey")
                itemConnections[itemId] = connection.id
                val durationMs = item.optLong("duration")
                val positionMs = item.optLong("viewOffset")
                HomeServerResumeItem(
                    serverItemId = itemId,
                    tmdbId = tmdbId,
                    title = title.optString("title"),
                    mediaType = if (isEpisode) MediaType.TV else MediaType.MOVIE,
                    progress = if (durationMs > 0) (positionMs * 100 / durationMs).toInt() else 0,
                    resumePositionMs = positionMs,
                    durationMs = durationMs,
                    season = if (isEpisode) item.optInt("parentIndex") else null,
                    episode = if (isEpisode) item.optInt("index") else null,
                    episodeTitle = if (isEpisode) item.optString("title") else null,
                    imageUrl = title.optString("thumb").takeIf { it.isNotBlank() }?.let { "${connection.serverUrl}$it?X-Plex-Token=${connection.accessToken}" }.orEmpty(),
                    serverName = connection.name,
                    connectionId = connection.id,
                )
            }
        }.getOrDefault(emptyList())
    }

    /** The titles of the paired servers' [type] sections ("movie", "show") that carry one of [ids] (Plex guids). */
    private suspend fun findTitles(type: String, ids: Set<String>): List<Pair<HomeServerConnection, JSONObject>> =
        currentConnections().flatMap { connection ->
            runCatching {
                getCatalogCandidates().filter { it.connectionId == connection.id && it.mediaType == (if (type == "movie") MediaType.MOVIE else MediaType.TV) }
                    .flatMap { section -> metadata(connection, "/library/sections/${section.sectionKey}/all?includeGuids=1") }
                    .filter { item -> guids(item).any { it in ids } }
                    .map { connection to it }
            }.getOrDefault(emptyList())
        }

    private fun plexIds(imdbId: String, tmdbId: Int?, tvdbId: Int?): Set<String> =
        setOfNotNull("imdb://$imdbId".takeIf { imdbId.isNotBlank() }, tmdbId?.let { "tmdb://$it" }, tvdbId?.let { "tvdb://$it" })

    /** A playable source for a server item: its first file, streamed with the server's token. */
    private fun source(connection: HomeServerConnection, item: JSONObject): StreamSource? {
        val media = item.optJSONArray("Media")?.optJSONObject(0) ?: return null
        val part = media.optJSONArray("Part")?.optJSONObject(0) ?: return null
        val itemId = item.getString("ratingKey")
        itemConnections[itemId] = connection.id
        val resolution = media.optString("videoResolution")
        return StreamSource(
            source = connection.name,
            addonId = "home_server",
            url = "${connection.serverUrl}${part.getString("key")}?X-Plex-Token=${connection.accessToken}",
            quality = if (resolution.isNotEmpty() && resolution.all { it.isDigit() }) "${resolution}p" else resolution.uppercase(),
            serverItemId = itemId,
        )
    }

    /** The paired servers' copies of a film, found by its IMDb or TMDB id. */
    suspend fun resolveMovieSources(imdbId: String, title: String, year: Int?, tmdbId: Int?): List<StreamSource> =
        findTitles("movie", plexIds(imdbId, tmdbId, null)).mapNotNull { (connection, item) -> source(connection, item) }

    /** The paired servers' copies of one episode, found through its show's IMDb, TMDB or TVDB id. */
    suspend fun resolveEpisodeSources(imdbId: String, title: String, season: Int, episode: Int, tmdbId: Int?, tvdbId: Int?): List<StreamSource> =
        findTitles("show", plexIds(imdbId, tmdbId, tvdbId)).flatMap { (connection, show) ->
            metadata(connection, "/library/metadata/${show.getString("ratingKey")}/allLeaves")
                .filter { it.optInt("parentIndex") == season && it.optInt("index") == episode }
                .mapNotNull { source(connection, it) }
        }

    /**
     * Tells the server that holds [itemId] (else the first paired one) where its playback stands:
     * Plex's timeline with the state playing, paused or stopped.
     */
    suspend fun reportTimeline(itemId: String, state: String, positionMs: Long, durationMs: Long) {
        val connection = currentConnections().firstOrNull { it.id == itemConnections[itemId] } ?: FirstConnectionFlow(connections).first() ?: return
        val url = "${connection.serverUrl}/:/timeline?ratingKey=$itemId&key=%2Flibrary%2Fmetadata%2F$itemId&state=$state&time=$positionMs&duration=$durationMs"
        call(plexRequest(url, connection.accessToken).get().build())
    }
}
