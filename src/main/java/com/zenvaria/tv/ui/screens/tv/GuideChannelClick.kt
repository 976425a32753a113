/*
 * Binds a channel click callback to one fixed row index.
 */
package com.zenvaria.tv.ui.screens.tv

internal class GuideChannelClick(
    private val onChannelClick: (Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onChannelClick(index)
    }
}
