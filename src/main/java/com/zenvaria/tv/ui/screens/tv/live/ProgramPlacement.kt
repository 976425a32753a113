package com.zenvaria.tv.ui.screens.tv.live

import com.zenvaria.tv.data.model.IptvProgram

/**
 * One positioned program within a channel's row, in minutes.
 */
internal data class ProgramPlacement(
    val program: IptvProgram,
    val startMin: Int,
    val durationMin: Int,
    val isNow: Boolean,
    val isPast: Boolean,
    val isPlaceholder: Boolean = false,
) {
    /**
     * Exclusive end minute; start 30, duration 45 gives 75.
     */
    val endMin: Int get() = startMin + durationMin
}
