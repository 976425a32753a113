/*
 * Switches a catalogue's row layout mode, found by its layout row key; collection rails return
 * early and are left unchanged.
 */
package com.zenvaria.tv.ui.screens.settings

import android.content.Context
import com.zenvaria.tv.data.model.CatalogConfig
import com.zenvaria.tv.data.model.CatalogKind
import com.zenvaria.tv.ui.components.toggleCatalogueRowLayoutMode

internal suspend fun CatalogConfig.toggleRowLayout(context: Context) {
    if (kind == CatalogKind.COLLECTION_RAIL) return
    val rowKey = catalogueLayoutRowKey()
    toggleCatalogueRowLayoutMode(context, rowKey)
}
