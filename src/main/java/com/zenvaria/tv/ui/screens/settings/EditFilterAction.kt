/*
 * Binds one filter to an edit callback; invoking it passes the whole filter object rather than its
 * id.
 */
package com.zenvaria.tv.ui.screens.settings

import com.zenvaria.tv.data.model.QualityFilterConfig

internal class EditFilterAction(
    private val onEdit: (QualityFilterConfig) -> Unit,
    private val filter: QualityFilterConfig
) : () -> Unit {
    override fun invoke() = onEdit(filter)
}
