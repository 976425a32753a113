/*
 * Writes webhook, watchlist API, Frigate and Episeerr settings into preferences. Most values come
 * from constructor arguments, but the webhook URL list and completion percent are read directly
 * from the root JSON. Blank strings and null flags are skipped, leaving the stored value as it
 * was.
 */
package com.zenvaria.tv.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import org.json.JSONObject

class ApplyCloudIntegrationSettings(
    private val webhookUrl: String,
    private val root: JSONObject,
    private val webhookEnabled: Any?,
    private val webhookInterval: String,
    private val watchlistEnabled: Any?,
    private val watchlistPort: String,
    private val frigateUrl: String,
    private val episeerrUrl: String
) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        if (webhookUrl.isNotBlank()) prefs[WEBHOOK_URL_KEY] = webhookUrl
        // Ignore a serialized JSON null
        val webhookUrls = root.optJSONArray("webhook_urls")?.toString()
            ?.takeIf { it != "null" }
        if (!webhookUrls.isNullOrBlank()) prefs[WEBHOOK_URLS_KEY] = webhookUrls
        // A flag may arrive as a Boolean or any other value. A non-Boolean counts as true only
        // when its text is exactly "true", so "TRUE" or 1 store false.
        if (webhookEnabled != null) {
            prefs[WEBHOOK_ENABLED_KEY] = (webhookEnabled as? Boolean) ?: (webhookEnabled.toString() == "true")
        }
        if (webhookInterval.isNotBlank()) prefs[WEBHOOK_INTERVAL_KEY] = webhookInterval
        // With the empty default, a missing key fails the blank check and writes nothing.
        root.optString("webhook_completion_percent", "")
            .takeIf { it.isNotBlank() }
            ?.let { prefs[WEBHOOK_COMPLETION_PERCENT_KEY] = it }
        if (watchlistEnabled != null) {
            prefs[WATCHLIST_API_ENABLED_KEY] = (watchlistEnabled as? Boolean) ?: (watchlistEnabled.toString() == "true")
        }
        if (watchlistPort.isNotBlank()) prefs[WATCHLIST_API_PORT_KEY] = watchlistPort
        if (frigateUrl.isNotBlank()) prefs[FRIGATE_URL_KEY] = frigateUrl
        if (episeerrUrl.isNotBlank()) prefs[EPISEERR_URL_KEY] = episeerrUrl
    }
}
