/*
 * Builds the LiveCategoryIndex for the full enriched channel list.
 */
package com.zenvaria.tv.ui.screens.tv.live

internal fun enrichedCategoryIndex(enriched: List<EnrichedChannel>): LiveCategoryIndex =
    enriched.buildCategoryIndex()
