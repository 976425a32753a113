package com.zenvaria.tv.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.util.Constants
import com.zenvaria.tv.util.settingsDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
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

/** Paired servers, a JSON list of [HomeServerConnection]. */
val HOME_SERVER_CONNECTIONS_KEY = stringPreferencesKey("home_server_connections")
private val PLEX_CLIENT_ID_KEY = stringPreferencesKey("plex_client_identifier")

/**
 * Home media servers paired through Plex's PIN login (Constants.PLEX_TV_URL): the PIN request and
 * poll, the account's server (its connection and access token), the paired servers and their
 * library sections.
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
}
