package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.MediaItem
import kotlinx.coroutines.delay

internal suspend fun HomeViewModel.fetchHeroDetails(item: MediaItem, isFastScrolling: Boolean) {
    // Details already fetched for this title are served from the cache.
    val cacheKey = "${item.mediaType}_${item.id}"
    heroDetailsCache[cacheKey]?.let { cached ->
        // Only apply the cached details if this item is still the hero.
        val current = _uiState.value.heroItem
        if (current == null || current.id != item.id || current.mediaType != item.mediaType) return
        val updatedHero = current.copy(
            duration = cached.duration.ifEmpty { current.duration },
            releaseDate = cached.releaseDate ?: current.releaseDate,
            imdbRating = cached.imdbRating.ifEmpty { current.imdbRating },
            tmdbRating = cached.tmdbRating.ifEmpty { current.tmdbRating },
            budget = cached.budget ?: current.budget,
            overview = cached.overview.ifBlank { current.overview },
            primaryNetworkLogo = cached.primaryNetworkLogo ?: current.primaryNetworkLogo
        )
        mediaRepository.cacheItem(updatedHero)
        _uiState.value = _uiState.value.copy(
            heroItem = updatedHero,
            heroDetailsLoading = false,
            heroOverview = cached.overview.ifBlank { current.overview }
        )
        return
    }

    // Wait briefly before fetching (longer while fast scrolling), so rapid
    // focus changes don't each start a request.
    val detailLoadMs = if (isFastScrolling) 220L else 60L
    if (detailLoadMs > 0L) delay(detailLoadMs)

    val currentHero = _uiState.value.heroItem
    // The hero may have changed during the delay, so a stale item stops here before any request is
    // made.
    if (currentHero == null || currentHero.id != item.id) return@fetchHeroDetails

    try {
        // A failed details request leaves the hero's current values in place.
        val detail = fetchHeroDetails(item)
        // This is resolved separately from the details request, so a logo can still be applied
        // when that request fails.
        val primaryNetworkLogo = resolvePrimaryNetworkLogo(item.mediaType, item.id)

        // Fields missing from the details response keep the hero's current values.
        val currentOverview = currentHero.overview
        val fetchedOverview = detail?.overview?.takeIf { it.isNotBlank() } ?: currentOverview
        val bestOverview = resolveBestOverview(item, fetchedOverview)
        val updated = currentHero.copy(
            overview = bestOverview.ifBlank { currentHero.overview },
            releaseDate = detail?.releaseDate ?: currentHero.releaseDate,
            duration = detail?.duration?.takeIf { it.isNotEmpty() } ?: currentHero.duration,
            imdbRating = detail?.imdbRating?.takeIf { it.isNotEmpty() } ?: currentHero.imdbRating,
            tmdbRating = detail?.tmdbRating?.takeIf { it.isNotEmpty() } ?: currentHero.tmdbRating,
            primaryNetworkLogo = primaryNetworkLogo ?: currentHero.primaryNetworkLogo,
            budget = detail?.budget ?: currentHero.budget
        )
        // The snapshot keeps only fetched values, empty or null where the request gave none. A
        // later cache hit then falls back to whatever the hero holds at that time.
        heroDetailsCache[cacheKey] = HomeViewModel.HeroDetailsSnapshot(
            duration = detail?.duration.orEmpty(),
            releaseDate = detail?.releaseDate,
            imdbRating = detail?.imdbRating.orEmpty(),
            tmdbRating = detail?.tmdbRating.orEmpty(),
            budget = detail?.budget,
            overview = bestOverview,
            primaryNetworkLogo = primaryNetworkLogo
        )
        mediaRepository.cacheItem(updated)
        // Focus may have moved on during the request: another card's hero is left in place.
        val latestHero = _uiState.value.heroItem
        if (latestHero == null || latestHero.id != item.id || latestHero.mediaType != item.mediaType) return
        _uiState.value = _uiState.value.copy(
            heroItem = updated,
            heroDetailsLoading = false,
            heroOverview = bestOverview.ifBlank { updated.overview }
        )
    } catch (_: Exception) {
        // Errors outside runCatching, such as from logo or overview resolution or caching, only
        // clear the loading flag and leave the hero unchanged.
        _uiState.value = _uiState.value.copy(
            heroDetailsLoading = false
        )
    }
}
