/*
 * Wraps a RulePickerScreenContent call as a Function2 of Composer and Int and stores every other
 * argument as a field so the call can be made later. When invoked, it forwards the stored values
 * in order, followed by the given composer and int.
 */
package com.zenvaria.tv.ui.screens.episeerr

import androidx.compose.runtime.Composer
import com.zenvaria.tv.data.repository.EpiseerrPendingItem
import com.zenvaria.tv.data.repository.EpiseerrRepository

class RulePickerScreenContentLambda(
    private val item: EpiseerrPendingItem,
    private val repository: EpiseerrRepository,
    private val syncServerUrl: String,
    private val episeerrUrl: String,
    private val onClose: () -> Unit,
    private val onAdded: () -> Unit,
    private val changed: Int,
    private val default: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, force: Int) {
        RulePickerScreenContent(
            item,
            repository,
            syncServerUrl,
            episeerrUrl,
            onClose,
            onAdded,
            changed,
            default,
            composer,
            force
        )
    }
}
