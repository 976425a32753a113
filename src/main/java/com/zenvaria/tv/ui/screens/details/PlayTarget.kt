/*
 * Pairs a required label with optional season, episode and millisecond position.
 */
package com.zenvaria.tv.ui.screens.details

internal data class PlayTarget(
    val season: Int? = null,
    val episode: Int? = null,
    val label: String,
    val positionMs: Long? = null
)
