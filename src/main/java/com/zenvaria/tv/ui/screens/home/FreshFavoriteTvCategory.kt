package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.Category

/** Builds the favorite TV category, or returns null if building it fails. */
internal suspend fun HomeViewModel.freshFavoriteTvCategory(): Category? =
    runCatching { buildFavoriteTvCategory() }.getOrNull()
