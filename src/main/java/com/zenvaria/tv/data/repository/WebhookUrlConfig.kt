package com.zenvaria.tv.data.repository

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** One progress webhook: where it posts and which events ("start", "pause", "progress", "stop", ...) it gets. */
data class WebhookUrlConfig(
    val url: String,
    val events: Set<String> = emptySet(),
)

private val webhookGson = Gson()

/** JSON array stored under [WEBHOOK_URLS_KEY]. */
fun serializeWebhookUrlConfigs(urls: List<WebhookUrlConfig>): String = webhookGson.toJson(urls)

/** Reads [serializeWebhookUrlConfigs] output; blank or unreadable text gives an empty list. */
fun parseWebhookUrlConfigs(json: String?): List<WebhookUrlConfig> {
    if (json.isNullOrBlank()) return emptyList()
    val type = object : TypeToken<List<WebhookUrlConfig>>() {}.type
    return runCatching { webhookGson.fromJson<List<WebhookUrlConfig>>(json, type) }.getOrNull()
        .orEmpty()
        .filter { it.url.isNotBlank() }
        .map { it.copy(events = it.events.orEmpty()) }
}
