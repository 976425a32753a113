/*
 * Captures the live TV screen's arguments in one object whose invoke forwards them, with the
 * caller's composer and changed value, to liveTvScreenRestart.
 */
package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.runtime.Composer
import com.zenvaria.tv.data.model.Profile
import com.zenvaria.tv.ui.screens.tv.TvViewModel

/**
 * Holds every argument liveTvScreenRestart needs, so it can be called later as a (Composer, Int)
 * function, the shape Compose uses for composable content.
 */
internal class LiveTvScreenRestartLambda(
    private val viewModel: TvViewModel,
    private val playerViewModel: LiveTvPlayerViewModel,
    private val profile: Profile,
    private val text1: String,
    private val text2: String,
    private val onSelect: (Any?) -> Any?,
    private val onAction6: () -> Any?,
    private val onAction7: () -> Any?,
    private val onAction8: () -> Any?,
    private val onAction9: () -> Any?,
    private val onAction10: () -> Any?,
    private val onAction11: () -> Any?,
    private val onAction12: () -> Any?,
    private val onAction13: () -> Any?,
    private val value14: Int,
    private val value15: Int,
    private val value16: Int
) : Function2<Composer, Int, Any?> {
    /**
     * Each stored argument is passed by position, so reordering the constructor fields without
     * this call would swap same-typed callbacks or ints. The composer and changed value come from
     * the caller, and the result is returned as is.
     */
    override fun invoke(composer: Composer, changed: Int): Any? = liveTvScreenRestart(viewModel, playerViewModel, profile, text1, text2, onSelect, onAction6, onAction7, onAction8, onAction9, onAction10, onAction11, onAction12, onAction13, value14, value15, value16, composer, changed)
}
