package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.MediaType
import javax.inject.Inject
import javax.inject.Singleton

/** An item that the system launcher's continue-watching row asked the app to open. */
data class LauncherContinueWatchingRequest(
    val mediaType: MediaType,
    val tmdbId: Int,
    val season: Int? = null,
    val episode: Int? = null,
)

/** Feeds the system launcher's continue-watching row for the active profile. */
@Singleton
class LauncherContinueWatchingRepository @Inject constructor()
