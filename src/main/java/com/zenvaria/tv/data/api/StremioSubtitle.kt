package com.zenvaria.tv.data.api

/**
 * One entry of an addon's subtitles reply: a file URL and its language code; any field may be
 * absent.
 */
data class StremioSubtitle(
    val id: String? = null,
    val url: String? = null,
    val lang: String? = null
)
