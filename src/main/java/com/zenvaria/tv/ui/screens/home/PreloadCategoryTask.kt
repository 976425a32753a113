/*
 * Preloads one home category row after a short settle delay. It fetches the missing logo URLs in
 * parallel, caches them and preloads their images, then queues backdrops for idle preloading.
 * Prioritized rows wait less and take one extra backdrop.
 */
package com.zenvaria.tv.ui.screens.home

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class PreloadCategoryTask(
    val categoryIndex: Int,
    private val prioritizeVisible: Boolean,
    private val model: HomeViewModel
) {
    suspend fun run(scope: CoroutineScope) {
        try {
            // Prioritized runs wait 30 ms (60 on low RAM) and the others wait 100 ms (200); the
            // state is read only after this wait.
            val settleDelayMs = if (prioritizeVisible) {
                if (model.isLowRamDevice) 60L else 30L
            } else {
                if (model.isLowRamDevice) 200L else 100L
            }
            delay(settleDelayMs)

            val currentState = model._uiState.value
            val category = currentState.categories.getOrNull(categoryIndex) ?: return
            // Collection rows are skipped entirely, backdrops included.
            if (category.id.startsWith("collection_row_")) return

            val logoBatchSize = if (prioritizeVisible) model.prioritizedLogoPrefetchItems else model.incrementalLogoPrefetchItems
            val logoItems = category.items
                .take(logoBatchSize)
                .filter { item -> model.isActionableMediaItem(item) && !model.isIptvItem(item) }
                .filter { item ->
                    val key = "${item.mediaType}_${item.id}"
                    // The cache check runs first, and a false add skips keys that another task
                    // already claimed.
                    !model.hasCachedLogo(key) && model.logoFetchInFlight.add(key)
                }

            if (logoItems.isNotEmpty()) {
                val batchResults = logoItems.map { item ->
                    scope.async(model.networkDispatcher) {
                        LogoFetchTask(item, model).run()
                    }
                }.awaitAll()

                val logoData = batchResults.filterNotNull().toMap()
                if (logoData.isNotEmpty()) {
                    // A publish is scheduled only when putCachedLogos reports a change, but the
                    // images preload either way.
                    if (model.putCachedLogos(logoData)) {
                        model.scheduleLogoCachePublish(prioritizeVisible)
                    }
                    model.preloadLogoImages(logoData.values.toList())
                }
            }

            val backdropBatchSize = if (prioritizeVisible) {
                model.incrementalBackdropPrefetchItems + 1
            } else {
                model.incrementalBackdropPrefetchItems
            }
            val backdrops = category.items
                .take(backdropBatchSize)
                .mapNotNull { it.backdrop ?: it.image }
            model.scheduleIdleBackdropPreload(backdrops)
        } finally {
            // Only non-prioritized runs clear their job entry, and they do so on every exit,
            // including the early returns.
            if (!prioritizeVisible) {
                model.preloadCategoryJobs.remove(categoryIndex)
            }
        }
    }
}
