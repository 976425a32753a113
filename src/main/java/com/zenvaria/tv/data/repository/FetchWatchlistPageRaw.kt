/*
 * Builds an authenticated GET for one page of the user's watchlist and runs it synchronously on
 * watchlistHttpClient. It wraps the items, the page count and a success flag in a
 * WatchlistPageResult.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TraktWatchlistItem
import com.zenvaria.tv.util.Constants
import com.google.gson.reflect.TypeToken
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

internal suspend fun TraktRepository.fetchWatchlistPageRaw(
    type: String?,
    sort: String?,
    page: Int,
    limit: Int,
    auth: String,
): TraktRepository.WatchlistPageResult {
    val baseUrl = Constants.TRAKT_BASE_URL
    val urlBuilder = baseUrl.toHttpUrl().newBuilder().apply {
        addPathSegment("users")
        addPathSegment("me")
        addPathSegment("watchlist")
        // The sort segment is added only after a type segment, so type movies with sort rank gives
        // users/me/watchlist/movies/rank, and a sort without a type is dropped.
        if (!type.isNullOrBlank()) {
            addPathSegment(type)
            if (!sort.isNullOrBlank()) addPathSegment(sort)
        }
        addQueryParameter("extended", "full")
        addQueryParameter("page", page.toString())
        addQueryParameter("limit", limit.toString())
    }
    val request = Request.Builder()
        .url(urlBuilder.build())
        .get()
        .addHeader("Authorization", auth)
        .addHeader("trakt-api-key", clientId)
        .addHeader("trakt-api-version", "2")
        .build()
    watchlistHttpClient.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            // A non-2xx status yields no items, no page count and success false; network errors
            // thrown by execute are not caught here.
            return TraktRepository.WatchlistPageResult(emptyList(), null, false)
        }
        val body = response.body?.string().orEmpty()
        val listType = object : TypeToken<List<TraktWatchlistItem>>() {}.type
        // Gson may return null (e.g. for an empty body) or throw; both fall back to an empty list
        val items = runCatching { gson.fromJson<List<TraktWatchlistItem>>(body, listType) }
            .getOrNull() ?: emptyList()
        // Null when the pagination header is missing or is not a number.
        val totalPages = response.header("X-Pagination-Page-Count")?.toIntOrNull()
        return TraktRepository.WatchlistPageResult(items, totalPages, true)
    }
}
