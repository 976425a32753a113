/*
 * Exchanges a JSON payload for a Trakt token by POSTing it to a proxy, which receives the Trakt
 * path and method as query parameters. The network call blocks the calling thread. Every failure
 * surfaces as an IllegalStateException.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TraktToken
import com.zenvaria.tv.util.Constants
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal fun TraktRepository.requestTraktTokenViaProxy(path: String, payload: JSONObject): TraktToken {
    val httpUrl = Constants.TRAKT_PROXY_URL.toHttpUrl().newBuilder()
        .addQueryParameter("path", path)
        .addQueryParameter("method", "POST")
        .build()

    val request = Request.Builder()
        .url(httpUrl)
        .header("apikey", Constants.SUPABASE_ANON_KEY)
        .header("Authorization", "Bearer ${Constants.SUPABASE_ANON_KEY}")
        .post(payload.toString().toRequestBody(jsonMediaType))
        .build()

    // The use block closes the response on every exit, including each throw.
    watchlistHttpClient.newCall(request).execute().use { response ->
        val body = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            val message = parseTraktProxyError(body, "Trakt token request failed")
            // A 400 on the device token path, with only the default message or a status 400 in the
            // body, is reported as authorization_pending.
            if (path == "/oauth/device/token" && response.code == 400 &&
                (message == "Trakt token request failed" || body.contains("\"status\":400"))
            ) {
                throw IllegalStateException("authorization_pending")
            }
            throw IllegalStateException(message)
        }
        // A body that Gson parses to null, such as an empty one, raises an error instead of
        // returning null.
        return gson.fromJson(body, TraktToken::class.java)
            ?: throw IllegalStateException("Trakt token response was empty")
    }
}
