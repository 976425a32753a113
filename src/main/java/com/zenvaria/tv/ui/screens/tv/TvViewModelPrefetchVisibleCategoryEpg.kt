/*
 * Fetches now/next guide data for a category's channels in up to three network passes. Before
 * those passes it loads cached guide data for the leading ids. Each pass then rereads the
 * snapshot's nowNext and skips channels that already have program data or were taken by an earlier
 * pass. Errors and empty results are dropped.
 */
package com.zenvaria.tv.ui.screens.tv

// Refreshes EPG data for the visible category in three passes: first paint, eager, then background.
suspend fun TvViewModel.prefetchVisibleCategoryEpg(
    firstPaintLimit: Int,
    eagerLimit: Int,
    backgroundLimit: Int,
    orderedIds: List<String>,
    selectedChannelId: String?
) {
    // Covers the largest pass, capped at the list size; for example, limits 10, 30 and 100 with 50
    // ids load 50 from cache.
    val cacheLimit = maxOf(firstPaintLimit, eagerLimit, backgroundLimit).coerceAtMost(orderedIds.size)
    refreshGuideFromCache(orderedIds.take(cacheLimit).toSet())
    // Takes up to firstPaintLimit but never more than eagerLimit, treating eagerLimit as at least
    // 1, so eagerLimit 0 still allows one channel.
    val firstPaint = orderedIds.filter { !hasProgramData(_uiState.value.snapshot.nowNext[it]) }
        .take(firstPaintLimit.coerceAtMost(eagerLimit.coerceAtLeast(1)))
    val firstPaintSet = firstPaint.toHashSet()
    if (firstPaint.isNotEmpty()) {
        System.err.println("[EPG-Category] firstPaint=${firstPaint.size} totalVisible=${orderedIds.size} selected=${selectedChannelId.orEmpty()}")
        runCatching { iptvRepository.refreshEpgForChannels(firstPaint.toSet(), firstPaint.size) }
            .getOrNull()
            ?.takeIf { it.isNotEmpty() }
            ?.let(::mergeNowNext)
    }
    // Gets only what is left of eagerLimit: with 30 and a first paint of 10, it takes up to 20.
    val eager = orderedIds.filter {
        it !in firstPaintSet && !hasProgramData(_uiState.value.snapshot.nowNext[it])
    }
        .take((eagerLimit - firstPaint.size).coerceAtLeast(0))
    val eagerSet = eager.toHashSet()
    if (eager.isNotEmpty()) {
        System.err.println("[EPG-Category] eager=${eager.size} totalVisible=${orderedIds.size} selected=${selectedChannelId.orEmpty()}")
        runCatching { iptvRepository.refreshEpgForChannels(eager.toSet(), eager.size) }
            .getOrNull()
            ?.takeIf { it.isNotEmpty() }
            ?.let(::mergeNowNext)
    }
    // A backgroundLimit of zero or less scans every id.
    val background = (if (backgroundLimit > 0) orderedIds.take(backgroundLimit) else orderedIds)
        .filter { it !in firstPaintSet && it !in eagerSet && !hasProgramData(_uiState.value.snapshot.nowNext[it]) }
    if (background.isEmpty()) return
    System.err.println("[EPG-Category] background=${background.size} selected=${selectedChannelId.orEmpty()}")
    runCatching { iptvRepository.refreshEpgForChannels(background.toSet(), background.size) }
        .getOrNull()
        ?.takeIf { it.isNotEmpty() }
        ?.let(::mergeNowNext)
}
