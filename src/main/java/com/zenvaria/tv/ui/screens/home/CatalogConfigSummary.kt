/*
 * Turns one catalog config into text and serves as the join transform for config lists.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.CatalogConfig

/**
 * Builds an "id:title:sourceUrl" summary of a catalog config.
 */
internal object CatalogConfigSummary : (CatalogConfig) -> CharSequence {
    override fun invoke(catalog: CatalogConfig): CharSequence {
        return buildString {
            append(catalog.id)
            append(':')
            append(catalog.title)
            append(':')
            // A null source URL gives an empty last field, for example "a:Films:".
            append(catalog.sourceUrl.orEmpty())
        }
    }
}
