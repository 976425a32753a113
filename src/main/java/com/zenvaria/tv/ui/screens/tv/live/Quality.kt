package com.zenvaria.tv.ui.screens.tv.live

/** Quality buckets with their display labels. */
enum class Quality(val label: String) { SD("SD"), HD("HD"), FHD("FHD"), K4("4K") }
