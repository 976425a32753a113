package com.zenvaria.tv.data.api

/**
 * Reply of sync/last_activities: the overall latest change plus per-kind timestamps.
 */
data class TraktLastActivities(
    val all: String? = null,
    val movies: TraktActivityTimes? = null,
    val episodes: TraktActivityTimes? = null
)
