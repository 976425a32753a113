package com.zenvaria.tv.ui.screens.settings

import com.zenvaria.tv.data.model.CatalogConfig

/**
 * Key lookup for the manage-services list: passes each index and its item
 * to the given key function.
 */
internal class ManageServicesModalItemKey(
    private val key: (Int, CatalogConfig) -> Any,
    private val items: List<CatalogConfig>,
) : (Int) -> Any {
    /**
     * The key function gets both the index and the item; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
