package com.zenvaria.tv.data.repository

import okhttp3.Headers.Companion.headersOf
import okhttp3.Request

class HttpGetText(
    private val runtime: HttpLocalScraperRuntime,
    private val url: String,
    private val headers: Map<String, String>
) {
    /**
     * Throws IllegalStateException on any non-2xx status. Transport errors from execute()
     * propagate. Callers get no partial body.
     */
    suspend operator fun invoke(): String {
        // Default browser User-Agent; caller-supplied headers may override it.
        val requestHeaders = mutableMapOf(
            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/143.0.0.0 Safari/537.36"
        )
        requestHeaders.putAll(headers)
        // headersOf takes alternating name/value varargs, so each map entry flattens to two array
        // elements.
        val requestHeadersArray = requestHeaders
            .flatMap { listOf(it.key, it.value) }
            .toTypedArray()
        val request = Request.Builder()
            .url(url)
            .headers(headersOf(*requestHeadersArray))
            .get()
            .build()
        // execute() blocks the calling thread; use closes the response even when the status check
        // throws.
        runtime.okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code} for $url")
            return response.body?.string().orEmpty()
        }
    }
}
