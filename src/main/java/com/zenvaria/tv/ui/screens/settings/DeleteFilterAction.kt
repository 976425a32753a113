/*
 * Binds one filter to a delete callback, so invoking it deletes by that filter's id alone.
 */
package com.zenvaria.tv.ui.screens.settings

import com.zenvaria.tv.data.model.QualityFilterConfig

internal class DeleteFilterAction(
    private val onDelete: (String) -> Unit,
    private val filter: QualityFilterConfig
) : () -> Unit {
    override fun invoke() = onDelete(filter.id)
}
