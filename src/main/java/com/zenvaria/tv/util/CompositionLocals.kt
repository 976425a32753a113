package com.zenvaria.tv.util

import androidx.compose.runtime.compositionLocalOf

/** TMDB ids (as strings) of watchlist items that wait for an Episeerr rule. */
val LocalEpiseerrPendingIds = compositionLocalOf { emptySet<String>() }

/** True when a Frigate server URL is set, which adds the cameras entry to the top bar. */
val LocalFrigateConfigured = compositionLocalOf { false }
