package com.zenvaria.tv.ui.screens.home

import kotlinx.coroutines.flow.FlowCollector

/** Hands on the clock format setting; unset is "24h". */
class ClockFormatCollector(private val downstream: FlowCollector<String>) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        downstream.emit(value ?: "24h")
    }
}
