package com.zenvaria.tv.ui.screens.watchlist

import androidx.compose.runtime.Composer
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.model.Profile

// Re-runs the watchlist screen content with the captured arguments.
class WatchlistScreenRestartLambda(
    private val viewModel: WatchlistViewModel,
    private val currentProfile: Profile,
    private val onNavigateToDetails: (MediaType, Int) -> Unit,
    private val onNavigateToHome: () -> Unit,
    private val onNavigateToSearch: () -> Unit,
    private val onNavigateToDiscover: () -> Unit,
    private val onNavigateToTv: () -> Unit,
    private val onNavigateToCameras: () -> Unit,
    private val onNavigateToSettings: () -> Unit,
    private val onSwitchProfile: () -> Unit,
    private val onBack: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int
) : (Composer, Int) -> Unit {
    /**
     * Forwards the captured values, in declaration order, with composer and force passed through
     * unchanged; the order must match the parameters of watchlistScreenContent, because several
     * neighbouring parameters share the same type and a swap would still compile.
     */
    override fun invoke(composer: Composer, force: Int) {
        watchlistScreenContent(
            viewModel,
            currentProfile,
            onNavigateToDetails,
            onNavigateToHome,
            onNavigateToSearch,
            onNavigateToDiscover,
            onNavigateToTv,
            onNavigateToCameras,
            onNavigateToSettings,
            onSwitchProfile,
            onBack,
            changed,
            changed1,
            defaults,
            composer,
            force
        )
    }
}
