/*
 * Returns true only when a GET to the status endpoint answers 2xx; a bad URL, network error or any
 * other exception yields false.
 */
package com.zenvaria.tv.data.repository

import okhttp3.Request

internal suspend fun CloudSyncRepository.verifySyncServer(base: String, prefix: String): Boolean {
    return runCatching {
        val req = Request.Builder().url(base + prefix + "/status").get().build()
        okHttpClient.newCall(req).execute().use { it.isSuccessful }
    }.getOrDefault(false)
}
