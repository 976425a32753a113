/*
 * Fetches one item's logo URL keyed as mediaType_id. A failed fetch or blank URL yields null.
 */
package com.zenvaria.tv.ui.screens.search

import com.zenvaria.tv.data.model.MediaItem

internal suspend fun SearchViewModel.loadDiscoverLogo(item: MediaItem): Pair<String, String>? {
    // Same key format loadDiscoverLogos uses for deduplication.
    val key = "${item.mediaType}_${item.id}"
    val logo = runCatching { mediaRepository.getLogoUrl(item.mediaType, item.id) }.getOrNull()
    return logo?.takeIf { it.isNotBlank() }?.let { key to it }
}
