/*
 * Copies recognized keys from a parsed JSON settings body into mutable preferences; keys missing
 * from the body keep their stored values.
 */
package com.zenvaria.tv.server

import androidx.datastore.preferences.core.MutablePreferences
import com.zenvaria.tv.data.repository.SYNC_SERVER_URL_KEY
import com.zenvaria.tv.data.repository.WATCHLIST_API_PORT_KEY
import com.zenvaria.tv.data.repository.WEBHOOK_ENABLED_KEY
import com.zenvaria.tv.data.repository.WEBHOOK_INTERVAL_KEY
import com.zenvaria.tv.data.repository.WEBHOOK_URL_KEY
import org.json.JSONObject

/** Applies only the settings fields present in a POST settings body. */
internal suspend fun applyPostSettings(
    prefs: MutablePreferences,
    body: JSONObject,
) {
    // getBoolean throws JSONException unless the value is a boolean or a "true"/"false" string;
    // that stops this function, so the fields after it are not applied but the ones before it
    // already are.
    if (body.has("webhook_enabled")) prefs[WEBHOOK_ENABLED_KEY] = body.getBoolean("webhook_enabled")
    if (body.has("webhook_url")) prefs[WEBHOOK_URL_KEY] = body.getString("webhook_url")
    // Interval and port are read with getString because their preference keys hold strings.
    if (body.has("webhook_interval_seconds")) prefs[WEBHOOK_INTERVAL_KEY] = body.getString("webhook_interval_seconds")
    if (body.has("watchlist_api_port")) prefs[WATCHLIST_API_PORT_KEY] = body.getString("watchlist_api_port")
    if (body.has("sync_server_url")) prefs[SYNC_SERVER_URL_KEY] = body.getString("sync_server_url")
}
