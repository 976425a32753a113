package com.zenvaria.tv.ui.screens.home

/** Builds the on-now row from the given favorite ids; does nothing when there are none. */
internal suspend fun HomeViewModel.buildOnNowRowFromFavorites(favoriteIds: List<String>) {
    if (favoriteIds.isEmpty()) return
    // Turned into a hash set, so duplicate ids collapse into one.
    attemptBuildOnNowRow(favoriteIds.toHashSet())
}
