/*
 * Key function yielding null regardless of which index is passed.
 */
package com.zenvaria.tv.ui.screens.home

internal object TvHomeRowsLayerKey4 : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return null
    }
}
