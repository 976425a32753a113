package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.StreamSource
import com.zenvaria.tv.data.model.Subtitle

/**
 * Progressive streaming result
 */
data class ProgressiveStreamResult(
    val streams: List<StreamSource>,
    val subtitles: List<Subtitle> = emptyList(),
    val completedAddons: Int,
    val totalAddons: Int,
    val isFinal: Boolean
)
