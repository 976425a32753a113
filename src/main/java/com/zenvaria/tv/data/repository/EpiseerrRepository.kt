/*
 * Reads the rules and pending series requests of the Episeerr server set in settings, and posts
 * rule assignments to it. Each call looks up the base URL first; with none set, reads give empty
 * lists and assignment gives false. Failed requests, non-success statuses and bodies that are not
 * a JSON array end the same way. EpiseerrPollManager calls getPendingRequests every 30 seconds
 * while its ids are observed.
 */
package com.zenvaria.tv.data.repository

import android.content.Context
import com.zenvaria.tv.util.settingsDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** An Episeerr rule: [name] is its key, [displayName] what the picker shows. */
data class EpiseerrRule(val name: String, val displayName: String)

/** A series request that Episeerr holds until a rule is assigned to it. */
data class EpiseerrPendingItem(
    val id: String,
    val tvdbId: Int?,
    val title: String,
    val tmdbId: String?,
    val requestedAt: String?,
    val posterUrl: String?,
)

/** The Episeerr server at the URL the user set (EPISEERR_URL_KEY): its rules, pending requests and rule assignment. */
@Singleton
class EpiseerrRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val okHttpClient: OkHttpClient,
) {
    private suspend fun baseUrl(): String? =
        context.settingsDataStore.data.first()[EPISEERR_URL_KEY]?.trim()?.trimEnd('/')?.takeIf { it.isNotBlank() }

    private suspend fun getJson(path: String): String? = withContext(Dispatchers.IO) {
        val base = baseUrl() ?: return@withContext null
        // A connection error or a malformed URL also yields null, so callers cannot tell it apart
        // from a non-success status.
        runCatching {
            okHttpClient.newCall(Request.Builder().url(base + path).build()).execute().use { response ->
                if (response.isSuccessful) response.body?.string() else null
            }
        }.getOrNull()
    }

    suspend fun getRules(): List<EpiseerrRule> {
        val rules = getJson("/api/rules")?.let { runCatching { JSONArray(it) }.getOrNull() } ?: return emptyList()
        return (0 until rules.length()).map { i ->
            val rule = rules.getJSONObject(i)
            // optString gives "" for a missing key, so an absent or blank display_name falls back
            // to name.
            EpiseerrRule(rule.getString("name"), rule.optString("display_name").ifBlank { rule.getString("name") })
        }
    }

    suspend fun getPendingRequests(): List<EpiseerrPendingItem> {
        val pending = getJson("/api/pending-requests")?.let { runCatching { JSONArray(it) }.getOrNull() } ?: return emptyList()
        return (0 until pending.length()).map { i ->
            val item = pending.getJSONObject(i)
            // tvdb_id is null only when the key is absent. Blank tmdb_id, requested_at and poster
            // become null, and the poll manager skips requests without a tmdb_id.
            EpiseerrPendingItem(
                item.getString("id"),
                if (item.has("tvdb_id")) item.optInt("tvdb_id") else null,
                item.optString("title"),
                item.optString("tmdb_id").ifBlank { null },
                item.optString("requested_at").ifBlank { null },
                item.optString("poster").ifBlank { null },
            )
        }
    }

    /** True when Episeerr accepted [ruleName] for the pending request of [tmdbId]. */
    suspend fun assignRule(tmdbId: String, ruleName: String): Boolean = withContext(Dispatchers.IO) {
        val base = baseUrl() ?: return@withContext false
        // tmdb_id is sent as a JSON string, not a number.
        val body = JSONObject().put("tmdb_id", tmdbId).put("rule", ruleName).toString()
        runCatching {
            // Only the HTTP status counts; the response body is not read.
            okHttpClient.newCall(
                Request.Builder().url("$base/api/assign-rule").post(body.toRequestBody("application/json".toMediaType())).build()
            ).execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }
}
