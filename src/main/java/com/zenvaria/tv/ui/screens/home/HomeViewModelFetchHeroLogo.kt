/*
 * Gets a hero item's logo from its primary network logo, by type and id.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.MediaItem

internal suspend fun HomeViewModel.fetchHeroLogo(item: MediaItem): String? {
        return resolvePrimaryNetworkLogo(item.mediaType, item.id)
    }
