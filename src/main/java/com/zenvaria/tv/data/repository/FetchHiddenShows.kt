/*
 * Fetches the hidden progress shows through traktCallWithAuthRetry, passing along the shared
 * authHolder.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TraktHiddenItem
import com.zenvaria.tv.util.AppLogger

internal suspend fun TraktRepository.fetchHiddenShows(authHolder: Array<String>): List<TraktHiddenItem> =
    try {
        traktCallWithAuthRetry(authHolder, "hidden progress shows") { auth -> getAllHiddenProgressShows(auth) }
    } catch (e: Exception) {
        // Failures are swallowed: the message goes to stderr, the exception class goes to a
        // warning breadcrumb, and callers get an empty list.
        System.err.println("TraktRepo:getCW: getHiddenShows failed: ${e.message}")
        AppLogger.breadcrumb("Trakt",
            "cw_hidden_shows_failed error=${e::class.java.simpleName}",
            "warning")
        emptyList()
    }
