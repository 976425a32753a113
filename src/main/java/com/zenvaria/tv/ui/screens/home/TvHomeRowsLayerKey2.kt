/*
 * Key function that returns null for every index it is given.
 */
package com.zenvaria.tv.ui.screens.home

internal object TvHomeRowsLayerKey2 : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return null
    }
}
