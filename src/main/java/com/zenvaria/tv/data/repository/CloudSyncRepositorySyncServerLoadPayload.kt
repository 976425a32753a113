package com.zenvaria.tv.data.repository

import okhttp3.Request

/**
 * Fetch latest Sync Server payload (or null if none exists).
 */
internal suspend fun CloudSyncRepository.syncServerLoadPayload(
    base: String,
    prefix: String
): Result<String?> = runCatching {
    val req = Request.Builder()
        // Fetch only the settings document.
        .url(base + prefix + "/settings")
        .get()
        .build()
    // A 404 means nothing has been saved yet, so it returns null, not a failure; a missing body
    // also gives null.
    okHttpClient.newCall(req).execute().use { resp ->
        if (resp.code == 404) return@runCatching null
        if (!resp.isSuccessful) throw IllegalStateException("Sync server GET failed: ${resp.code}")
        resp.body?.string()
    }
}
