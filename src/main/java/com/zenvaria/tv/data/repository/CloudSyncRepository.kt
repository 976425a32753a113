/*
 * Turns the app's local state into one JSON payload and moves it to or from the cloud. pushToCloud
 * builds the payload from the settings store, the profile list and the IPTV and watchlist
 * repositories. It saves the payload to the sync server when SYNC_SERVER_URL_KEY holds a URL, and
 * otherwise upserts it into the signed-in user's Supabase row. pullFromCloud reads the payload
 * back from the same target and passes it to applyCloudPayload, which writes each section to its
 * own store. Both calls run through tracked, which sets syncStatus from their outcome.
 */
package com.zenvaria.tv.data.repository

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.google.gson.Gson
import com.zenvaria.tv.data.model.Profile
import com.zenvaria.tv.util.Constants
import com.zenvaria.tv.util.SKIP_PROFILE_SELECTION_KEY
import com.zenvaria.tv.util.settingsDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Where the last cloud push or pull stands. */
enum class CloudSyncStatus(val label: String) { IDLE("Not synced"), SYNCING("Syncing"), SYNCED("Synced"), FAILED("Sync failed") }

/**
 * The app state kept in the cloud: profiles, settings and each profile's Trakt token, IPTV settings,
 * watchlist and continue-watching row as one JSON payload, stored in the account's Supabase
 * `user_settings` row, or on the self-hosted sync server when its URL is set.
 */
@Singleton
class CloudSyncRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    val okHttpClient: OkHttpClient,
    val watchlistRepository: WatchlistRepository,
    private val authRepository: AuthRepository,
    private val profileRepository: ProfileRepository,
    private val profileManager: ProfileManager = ProfileManager(context, profileRepository),
    private val iptvRepository: IptvRepository = IptvRepository(context, profileManager, okHttpClient),
) {
    /**
     * NOT_SIGNED_IN is returned only when no sync server is set and no account is signed in;
     * tracked then shows IDLE instead of SYNCED.
     */
    enum class RestoreResult { RESTORED, NO_BACKUP, NOT_SIGNED_IN }

    /**
     * Gson converts the typed model lists and maps, while org.json builds and reads the raw
     * payload tree.
     */
    private val gson = Gson()
    /**
     * Parses the Supabase REST reply and ignores unknown columns.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * The route prefix passed to each sync-server helper.
     */
    private val syncPrefix = "/api/sync"
    private val _syncStatus = MutableStateFlow(CloudSyncStatus.IDLE)

    /** The state of the last push or pull. */
    val syncStatus: StateFlow<CloudSyncStatus> = _syncStatus.asStateFlow()

    /**
     * Sets SYNCING, runs the block and picks the final status from its result. A thrown exception
     * or a returned failed Result gives FAILED, NOT_SIGNED_IN gives IDLE, and anything else gives
     * SYNCED. pushToCloud reports errors as a Result, so only the Result check catches them.
     * Exceptions are rethrown after the status is set, so callers still receive them.
     */
    private suspend fun <T> tracked(block: suspend () -> T): T {
        _syncStatus.value = CloudSyncStatus.SYNCING
        return runCatching { block() }
            .onSuccess {
                _syncStatus.value = when {
                    it is Result<*> && it.isFailure -> CloudSyncStatus.FAILED
                    it == RestoreResult.NOT_SIGNED_IN -> CloudSyncStatus.IDLE
                    else -> CloudSyncStatus.SYNCED
                }
            }
            .onFailure { _syncStatus.value = CloudSyncStatus.FAILED }
            .getOrThrow()
    }

    /** Uploads the local state; fails when neither a sync server nor a signed-in account is there. */
    suspend fun pushToCloud(): Result<Unit> = tracked { withContext(Dispatchers.IO) {
        // Failures, including a missing sign-in or an error status, come back as a failed Result
        // rather than a thrown exception.
        runCatching {
            val payload = buildPayload().toString()
            // A stored sync server takes precedence; the Supabase account is used only when no
            // server URL is set.
            val syncBase = syncServerBase()
            if (syncBase != null) {
                syncServerSavePayload(payload, syncBase, syncPrefix).getOrThrow()
            } else {
                val userId = signedInUserId() ?: error("Not signed in")
                val row = JSONObject().put("user_id", userId).put("settings", JSONObject(payload))
                // on_conflict=user_id with resolution=merge-duplicates turns the POST into an
                // upsert, so the user's single row is updated rather than duplicated.
                val request = restRequest("user_settings?on_conflict=user_id")
                    .header("Prefer", "resolution=merge-duplicates")
                    .post(row.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                okHttpClient.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) throw IllegalStateException("Cloud push failed: ${resp.code}")
                }
            }
            // Reached only after the upload succeeded, so the timestamp marks the last successful
            // push.
            context.settingsDataStore.edit { updateLanSyncTimestamp(it, System.currentTimeMillis()) }
            // An explicit Unit makes the block yield Result<Unit> instead of the result of edit.
            Unit
        }
    } }

    /** Downloads the stored state and applies it locally. */
    suspend fun pullFromCloud(): RestoreResult = tracked { withContext(Dispatchers.IO) {
        // Unlike pushToCloud, errors here are thrown out of pullFromCloud once tracked has marked
        // FAILED.
        val syncBase = syncServerBase()
        val payload = if (syncBase != null) {
            syncServerLoadPayload(syncBase, syncPrefix).getOrThrow()
        } else {
            // With neither a sync server nor an account, this returns before any request is made.
            val userId = signedInUserId() ?: return@withContext RestoreResult.NOT_SIGNED_IN
            // At most one settings row is read; an empty array or null settings ends as NO_BACKUP.
            val url = "user_settings?select=settings&user_id=eq.$userId&limit=1"
            okHttpClient.newCall(restRequest(url).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) throw IllegalStateException("Cloud pull failed: ${resp.code}")
                // A missing body is read as an empty array, which also ends as NO_BACKUP.
                val rows = json.decodeFromString<List<UserSettingsAccountSyncRow>>(resp.body?.string() ?: "[]")
                rows.firstOrNull()?.settings?.toString()
            }
        }
        // A blank or missing payload leaves all local state untouched.
        if (payload.isNullOrBlank()) return@withContext RestoreResult.NO_BACKUP
        applyCloudPayload(JSONObject(payload))
        RestoreResult.RESTORED
    } }

    /** The sync server's status route answers at [url]. */
    suspend fun checkSyncServer(url: String): Boolean = withContext(Dispatchers.IO) {
        // Trims spaces and trailing slashes, so a typed URL ending in a slash probes the same
        // route as one without.
        verifySyncServer(url.trim().trimEnd('/'), syncPrefix)
    }

    /**
     * Reads the settings store once and copies each known key under its JSON name. A key with no
     * stored value is left out, and applyCloudPayload then reads it back as blank and skips it.
     * skipProfileSelection is always written, defaulting to false.
     */
    private suspend fun buildPayload(): JSONObject {
        val prefs = context.settingsDataStore.data.first()
        val root = JSONObject()
            .put("profiles", JSONArray(gson.toJson(profileRepository.getProfiles())))
            .put("skipProfileSelection", prefs[SKIP_PROFILE_SELECTION_KEY] ?: false)
        // Copies a preference only when it is set, keeping its stored type, such as a string or a
        // Boolean.
        fun put(name: String, key: Preferences.Key<*>) { prefs[key]?.let { root.put(name, it) } }
        put("tmdb_api_key", USER_TMDB_API_KEY)
        put("trakt_client_id", USER_TRAKT_CLIENT_ID)
        put("trakt_client_secret", USER_TRAKT_CLIENT_SECRET)
        put("webhook_url", WEBHOOK_URL_KEY)
        // Stored as JSON text and sent as a real array; text that is not an array throws and fails
        // the whole push.
        prefs[WEBHOOK_URLS_KEY]?.let { root.put("webhook_urls", JSONArray(it)) }
        put("webhook_enabled", WEBHOOK_ENABLED_KEY)
        put("webhook_interval", WEBHOOK_INTERVAL_KEY)
        put("webhook_completion_percent", WEBHOOK_COMPLETION_PERCENT_KEY)
        put("watchlist_api_enabled", WATCHLIST_API_ENABLED_KEY)
        put("watchlist_api_port", WATCHLIST_API_PORT_KEY)
        put("frigate_url", FRIGATE_URL_KEY)
        put("episeerr_url", EPISEERR_URL_KEY)
        // Only the current profiles get token, IPTV, watchlist and continue-watching sections, and
        // each section is keyed by profile id.
        val profileIds = profileRepository.getProfiles().map { it.id }
        // The app keeps no token expiry, so expiresAt is 0 (unknown).
        val traktTokens = profileIds.mapNotNull { id ->
            prefs[profileManager.profileStringKeyFor(id, TRAKT_ACCESS_TOKEN)]?.takeIf { it.isNotBlank() }?.let { token ->
                id to TraktRepository.CloudTraktToken(token, prefs[profileManager.profileStringKeyFor(id, TRAKT_REFRESH_TOKEN)], 0L)
            }
        }.toMap()
        // Gson output is parsed again so the section nests as a JSON object rather than a quoted
        // string.
        root.put("trakt_tokens", JSONObject(gson.toJson(traktTokens)))
        root.put("iptv_profiles", JSONObject(gson.toJson(profileIds.associateWith { iptvRepository.exportCloudConfigForProfile(it) })))
        root.put("local_watchlists", JSONObject(gson.toJson(profileIds.associateWith { watchlistRepository.cloudItems(it) })))
        // Each profile's stored text is parsed back into an array; a profile with nothing stored
        // is left out.
        val continueWatching = JSONObject()
        profileIds.forEach { id ->
            prefs[profileManager.profileStringKeyFor(id, LOCAL_CONTINUE_WATCHING)]?.let { continueWatching.put(id, JSONArray(it)) }
        }
        root.put("continue_watching", continueWatching)
        return root
    }

    /**
     * Applies the sections in order: profiles, settings, Trakt tokens, IPTV, local watchlists, a
     * sync-server watchlist step, and continue-watching. A missing section leaves that part of
     * local state as it was. The one exception is skipProfileSelection, which is reset to false
     * when absent.
     */
    private suspend fun applyCloudPayload(root: JSONObject) {
        root.optJSONArray("profiles")?.let { array ->
            val profiles: List<Profile> = gson.fromJson(array.toString(), ProfileListType().type)
            profileRepository.replaceProfiles(profiles)
        }
        // All settings go into a single edit, so they are written together.
        context.settingsDataStore.edit { prefs ->
            ApplyCloudSkipProfileSelection(root)(prefs)
            ApplyCloudApiKeys(
                root.optString("tmdb_api_key"), root.optString("trakt_client_id"), root.optString("trakt_client_secret"),
            )(prefs)
            ApplyCloudIntegrationSettings(
                root.optString("webhook_url"), root, root.opt("webhook_enabled"), root.optString("webhook_interval"),
                root.opt("watchlist_api_enabled"), root.optString("watchlist_api_port"), root.optString("frigate_url"),
                root.optString("episeerr_url"),
            )(prefs)
        }
        // Writes each profile's tokens under its profile-scoped keys. A null refresh token removes
        // any stored one, so the local pair matches the cloud.
        root.optJSONObject("trakt_tokens")?.let { section ->
            val tokens: Map<String, TraktRepository.CloudTraktToken> =
                gson.fromJson(section.toString(), CloudTraktTokenMapType().type)
            context.settingsDataStore.edit { prefs ->
                tokens.forEach { (id, token) ->
                    prefs[profileManager.profileStringKeyFor(id, TRAKT_ACCESS_TOKEN)] = token.accessToken
                    val refreshKey = profileManager.profileStringKeyFor(id, TRAKT_REFRESH_TOKEN)
                    // The elvis branch runs only when refreshToken is null, because the let block
                    // ends in an assignment and so yields Unit, never null.
                    token.refreshToken?.let { prefs[refreshKey] = it } ?: prefs.remove(refreshKey)
                }
            }
        }
        // Per-profile IPTV state takes precedence; the flat iptv_m3u_url fields are read only when
        // iptv_profiles is absent, and they are applied as one shared config.
        val iptvProfiles = root.optJSONObject("iptv_profiles")
        if (iptvProfiles != null) {
            val states: Map<String, IptvCloudProfileState> =
                gson.fromJson(iptvProfiles.toString(), IptvCloudProfileStateMapType().type)
            states.forEach { (id, state) -> iptvRepository.importCloudConfigForProfile(id, state) }
        } else if (root.has("iptv_m3u_url")) {
            // Missing arrays give empty lists, and optString turns a non-string element into its
            // text.
            fun strings(name: String) = root.optJSONArray(name)?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()
            iptvRepository.importCloudConfig(
                root.optString("iptv_m3u_url"), root.optString("iptv_epg_url"), strings("iptv_favorite_groups"), strings("iptv_favorite_channels"),
            )
        }
        root.optJSONObject("local_watchlists")?.let { section ->
            val lists: Map<String, List<LocalWatchlistItem>> =
                gson.fromJson(section.toString(), LocalWatchlistItemListMapType().type)
            lists.forEach { (id, items) -> watchlistRepository.restoreFromCloud(id, items) }
        }
        // Runs after the local watchlists are restored, inside coroutineScope, so the pull waits
        // for any coroutine the step launches in that scope.
        coroutineScope { SyncWatchlistFromSyncServer(this@CloudSyncRepository)(this) }
        root.optJSONObject("continue_watching")?.let { section ->
            val lists: Map<String, List<ContinueWatchingItem>> =
                gson.fromJson(section.toString(), ContinueWatchingItemListMapType().type)
            // Each list is stored as Gson JSON text, the same form buildPayload parses back with
            // JSONArray.
            context.settingsDataStore.edit { prefs ->
                lists.forEach { (id, items) -> prefs[profileManager.profileStringKeyFor(id, LOCAL_CONTINUE_WATCHING)] = gson.toJson(items) }
            }
        }
    }

    /**
     * Null when no URL is stored or it is blank after trimming; trailing slashes are dropped so
     * that paths can be appended.
     */
    private suspend fun syncServerBase(): String? =
        context.settingsDataStore.data.first()[SYNC_SERVER_URL_KEY]?.trim()?.trimEnd('/')?.takeIf { it.isNotBlank() }

    /**
     * Read from the published authState, so it is null while that state is still Loading or
     * Unauthenticated.
     */
    private suspend fun signedInUserId(): String? =
        (authRepository.authState.value as? AuthState.Authenticated)?.userId?.takeIf { it.isNotBlank() }

    private fun restRequest(path: String): Request.Builder {
        // Without a session, the anon key is sent as the bearer token in place of a user token.
        val token = authRepository.accessToken() ?: Constants.SUPABASE_ANON_KEY
        return Request.Builder()
            .url((Constants.SUPABASE_URL.trimEnd('/') + "/rest/v1/" + path).toHttpUrl())
            .header("apikey", Constants.SUPABASE_ANON_KEY)
            .header("Authorization", "Bearer $token")
    }

    private companion object {
        // TraktRepository's profile-scoped key names.
        const val TRAKT_ACCESS_TOKEN = "trakt_access_token"
        const val TRAKT_REFRESH_TOKEN = "trakt_refresh_token"
        /**
         * Profile-scoped key whose value is a profile's continue-watching list as JSON array text.
         */
        const val LOCAL_CONTINUE_WATCHING = "local_continue_watching"
    }
}
