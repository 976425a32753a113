/*
 * Returns null for any index, so this key function supplies no key.
 */
package com.zenvaria.tv.ui.screens.home

internal object TvHomeRowsLayerKey3 : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return null
    }
}
