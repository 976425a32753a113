/*
 * Sends a blocking GET through the playback client and returns the URL of the last request it
 * made, which differs from the input once redirects are followed.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.network.OkHttpProvider
import okhttp3.Request

internal fun StreamRepository.redirectedPlaybackUrl(
    url: String,
    headers: Map<String, String>
): String {
    val requestHeaders = headers.toMutableMap()
    // Header names are matched ignoring case, so the caller's "user-agent" is kept and no default
    // is added.
    if (requestHeaders.keys.none { it.equals("User-Agent", ignoreCase = true) }) {
        requestHeaders["User-Agent"] = OkHttpProvider.getUserAgent()
    }
    if (requestHeaders.keys.none { it.equals("Accept", ignoreCase = true) }) {
        requestHeaders["Accept"] = "*/*"
    }
    if (requestHeaders.keys.none { it.equals("Range", ignoreCase = true) }) {
        // This asks for only the first two bytes, so the probe stays small.
        requestHeaders["Range"] = "bytes=0-1"
    }
    val requestBuilder = Request.Builder()
        .url(url)
        .get()
    requestHeaders.forEach { (key, value) ->
        requestBuilder.addHeader(key, value)
    }
    return OkHttpProvider.playbackClient.newCall(requestBuilder.build()).execute().use { response ->
        val finalUrl = response.request.url.toString()
        // If the final URL is blank or differs only in letter case, the input URL is returned
        // instead.
        finalUrl.takeIf { it.isNotBlank() && !it.equals(url, ignoreCase = true) } ?: url
    }
}
