package com.zenvaria.tv.ui.screens.settings

import com.zenvaria.tv.data.model.CatalogConfig

/** Content type lookup for the manage-services list; every item has a null content type. */
internal class ManageServicesModalItemContentType(
    private val items: List<CatalogConfig>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item makes an out-of-range index throw, as the key lookup does.
        items[index]
        return null
    }
}
