/*
 * Uploads the JSON string by PUT to base plus prefix plus "/settings"; any exception or non-2xx
 * status becomes a failed Result rather than being thrown.
 */
package com.zenvaria.tv.data.repository

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Save Sync Server payload.
 */
internal suspend fun CloudSyncRepository.syncServerSavePayload(
    payload: String,
    base: String,
    prefix: String
): Result<Unit> = runCatching {
    val body = payload.toRequestBody("application/json".toMediaType())
    val req = Request.Builder()
        // Save only the settings document.
        .url(base + prefix + "/settings")
        .put(body)
        .build()
    // `use` closes the response even when the status check throws.
    okHttpClient.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) throw IllegalStateException("Sync server PUT failed: ${resp.code}")
    }
}
