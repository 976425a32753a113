package com.zenvaria.tv.ui.screens.discover

import androidx.compose.runtime.Composer
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.model.Profile

/**
 * Re-runs discoverScreenLambda with the captured arguments plus the Composer and int it is handed.
 * The three changed values are passed through as captured, so every call repeats the same flags.
 */
class DiscoverScreenLambda10(
    private val viewModel: DiscoverViewModel,
    private val profile: Profile,
    private val onNavigateToDetails: (MediaType, Int) -> Unit,
    private val onNavigateToCollection: (String) -> Unit,
    private val onAction4: () -> Unit,
    private val onAction5: () -> Unit,
    private val onAction6: () -> Unit,
    private val onAction7: () -> Unit,
    private val onAction8: () -> Unit,
    private val onAction9: () -> Unit,
    private val onAction10: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : (Composer, Int) -> Unit {
    override fun invoke(p1: Composer, p2: Int) {
        discoverScreenLambda(viewModel, profile, onNavigateToDetails, onNavigateToCollection, onAction4, onAction5, onAction6, onAction7, onAction8, onAction9, onAction10, changed, changed1, changed2, p1, p2)
    }
}
