/*
 * Holds a list of subtitles, which is null by default when none is given.
 */
package com.zenvaria.tv.data.api

data class StremioSubtitleResponse(
    val subtitles: List<StremioSubtitle>? = null
)
