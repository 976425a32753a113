package com.zenvaria.tv.ui.screens.episeerr

import androidx.compose.runtime.Composer
import com.zenvaria.tv.data.repository.EpiseerrPendingItem
import com.zenvaria.tv.data.repository.EpiseerrRepository

/**
 * Composable lambda that passes the captured picker arguments and the composer's change flags to
 * RulePickerScreenContent, in the same order it declares them.
 */
class RulePickerScreenLambda2(
    private val item: EpiseerrPendingItem,
    private val repository: EpiseerrRepository,
    private val text1: String,
    private val text2: String,
    private val onA: () -> Unit,
    private val onB: () -> Unit,
    private val index: Int,
    private val count: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        RulePickerScreenContent(
            item,
            repository,
            text1,
            text2,
            onA,
            onB,
            index,
            count,
            composer,
            changed
        )
    }
}
