package com.zenvaria.tv.data.repository

import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class HttpPostJson(
    private val runtime: HttpLocalScraperRuntime,
    private val url: String,
    private val payload: String
) {
    /**
     * Returns null for a non-2xx status or an unparsable body. Exceptions thrown by execute()
     * still propagate.
     */
    suspend operator fun invoke(): JsonObject? {
        val request = Request.Builder()
            .url(url)
            .post(payload.toRequestBody("application/json".toMediaType()))
            .build()
        runtime.okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            return runCatching {
                // Gson yields null for an empty body, so a missing body also returns null.
                runtime.gson.fromJson(response.body?.string().orEmpty(), JsonObject::class.java)
            }.getOrNull()
        }
    }
}
