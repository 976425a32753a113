/*
 * Fetches one item's logo URL keyed as mediaType_id, giving null when there is no logo or the
 * lookup throws.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.MediaItem

internal class LogoFetchTask(
    val item: MediaItem,
    private val model: HomeViewModel
) {
    suspend fun run(): Pair<String, String>? {
        val key = "${item.mediaType}_${item.id}"
        return try {
            model.mediaRepository.getLogoUrl(item.mediaType, item.id)?.let { key to it }
        } catch (e: Exception) {
            null
        } finally {
            // Releases the in-flight claim on every exit so a later batch can try this key again.
            model.logoFetchInFlight.remove(key)
        }
    }
}
