package com.zenvaria.tv.ui.screens.discover

import androidx.compose.runtime.Composer
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.model.Profile

/**
 * Re-runs discoverScreenRestart with the captured arguments plus the Composer and int it is handed.
 * The changed and default masks are passed through as captured, so every call repeats the same flags.
 */
class DiscoverScreenRestartLambda(
    private val viewModel: DiscoverViewModel,
    private val profile: Profile,
    private val onNavigateToDetails: (MediaType, Int) -> Unit,
    private val onNavigateToCollection: (String) -> Unit,
    private val onNavigateToHome: () -> Unit,
    private val onNavigateToSearch: () -> Unit,
    private val onNavigateToTv: () -> Unit,
    private val onNavigateToCameras: () -> Unit,
    private val onNavigateToSettings: () -> Unit,
    private val onSwitchProfile: () -> Unit,
    private val onBack: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) {
        discoverScreenRestart(viewModel, profile, onNavigateToDetails, onNavigateToCollection, onNavigateToHome, onNavigateToSearch, onNavigateToTv, onNavigateToCameras, onNavigateToSettings, onSwitchProfile, onBack, changed, changed1, defaults, composer, force)
    }
}
