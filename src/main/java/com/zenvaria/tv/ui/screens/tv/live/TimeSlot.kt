package com.zenvaria.tv.ui.screens.tv.live

/** One labelled time slot; [isNow] marks the current one. */
internal data class TimeSlot(val millis: Long, val label: String, val isNow: Boolean)
