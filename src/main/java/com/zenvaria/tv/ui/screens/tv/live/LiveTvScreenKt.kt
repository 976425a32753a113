package com.zenvaria.tv.ui.screens.tv.live

// Picks which live TV channel to start on, using the explicit choice,
// the favourites, and the last session channel.

private fun chooseStartupChannelId(
    filteredChannels: List<EnrichedChannel>,
    explicitInitialChannelId: String?,
    sessionLastChannelId: String,
    hasOpenedBefore: Boolean,
    favoriteChannelIds: List<String>,
    isFullyEnriched: Boolean
): String? {
    // An explicit channel wins only if it is already in the filtered list; otherwise the checks
    // below decide.
    if (explicitInitialChannelId != null && filteredChannels.any { it.id == explicitInitialChannelId }) {
        return explicitInitialChannelId
    }

    // The explicit channel may not be in the filtered list until enrichment
    // finishes. Return null to suppress the fallback and wait for the list
    // to update.
    if (explicitInitialChannelId != null && !isFullyEnriched) {
        // This also blocks the favourite and last-watched fallbacks, so an explicit request is
        // never overridden while enrichment is still running.
        return null
    }

    // Priority 2: the first favourite that is present in the filtered list.
    favoriteChannelIds.firstOrNull { favoriteId ->
        filteredChannels.any { it.id == favoriteId }
    }?.let { return it }

    // Favourites exist but none is in the list yet — wait for enrichment
    // to finish before choosing a fallback.
    if (favoriteChannelIds.isNotEmpty() && !isFullyEnriched) {
        return null
    }

    // Priority 3: Restore last-watched channel for this profile.
    if (hasOpenedBefore) {
        // A blank session id never counts as a match and never causes a wait.
        val sessionMatch = sessionLastChannelId.isNotBlank() &&
            filteredChannels.any { it.id == sessionLastChannelId }
        if (sessionMatch) return sessionLastChannelId

        // Last-watched exists but isn't in the fully-enriched list yet —
        // wait for the list to settle before choosing a fallback.
        if (sessionLastChannelId.isNotBlank() && !isFullyEnriched) return null
    }

    // Last resort: first channel in the list.
    return filteredChannels.first().id
}
