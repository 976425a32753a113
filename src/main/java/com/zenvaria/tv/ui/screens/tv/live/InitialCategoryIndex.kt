/*
 * Builds the LiveCategoryIndex over only the initial category's channels.
 */
package com.zenvaria.tv.ui.screens.tv.live

internal fun initialCategoryIndex(initialChannels: List<EnrichedChannel>): LiveCategoryIndex =
    initialChannels.buildCategoryIndex()
