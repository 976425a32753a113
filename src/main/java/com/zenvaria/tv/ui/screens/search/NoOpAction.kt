/*
 * A single shared callback that does nothing, for slots that require a handler.
 */
package com.zenvaria.tv.ui.screens.search

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
