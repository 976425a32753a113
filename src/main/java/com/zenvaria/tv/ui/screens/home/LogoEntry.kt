/*
 * Fetches an item's logo URL keyed as mediaType_id, yielding null when none exists or the lookup
 * throws.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.MediaItem

internal suspend fun HomeViewModel.loadLogoEntry(item: MediaItem): Pair<String, String>? {
    val key = "${item.mediaType}_${item.id}"
    return try {
        mediaRepository.getLogoUrl(item.mediaType, item.id)
            ?.let { url -> key to url }
    } catch (_: Exception) {
        null
    }
}
