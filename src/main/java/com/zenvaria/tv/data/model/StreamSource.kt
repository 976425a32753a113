/*
 * One playable stream from an addon, with optional URL, info hash, size, hints, subtitles and
 * server item id.
 */
package com.zenvaria.tv.data.model

data class StreamSource(
    val source: String,
    val addonId: String,
    val url: String? = null,
    val quality: String = "",
    val size: String? = null,
    val infoHash: String? = null,
    val behaviorHints: StreamBehaviorHints? = null,
    val subtitles: List<Subtitle> = emptyList(),
    val serverItemId: String? = null
)

/**
 * Each hint is nullable, so null means no value was given.
 */
data class StreamBehaviorHints(
    val bingeGroup: String? = null,
    val cached: Boolean? = null,
    val notWebReady: Boolean? = null
)
