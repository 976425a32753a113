/*
 * Binds one filter to a toggle callback, so invoking it passes only that filter's id.
 */
package com.zenvaria.tv.ui.screens.settings

import com.zenvaria.tv.data.model.QualityFilterConfig

internal class ToggleFilterAction(
    private val onToggle: (String) -> Unit,
    private val filter: QualityFilterConfig
) : () -> Unit {
    override fun invoke() = onToggle(filter.id)
}
