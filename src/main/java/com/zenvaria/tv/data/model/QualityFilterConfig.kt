package com.zenvaria.tv.data.model

/** A per-device regex filter on stream titles; stored as JSON with Gson. */
data class QualityFilterConfig(
    val id: String,
    val deviceName: String,
    val regexPattern: String,
    val enabled: Boolean = true
)
