/*
 * Holds an optional season, episode and start position, each nullable.
 */
package com.zenvaria.tv.ui.screens.details

private data class PendingAutoPlayRequest(
    val season: Int?,
    val episode: Int?,
    val startPositionMs: Long?
)
