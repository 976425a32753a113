/*
 * An index callback that ignores its argument and always returns null.
 */
package com.zenvaria.tv.ui.screens.home

private object HomeRowsIndexCallback6 : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? = null
}
