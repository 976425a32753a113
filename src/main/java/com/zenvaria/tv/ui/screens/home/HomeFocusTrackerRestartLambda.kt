/*
 * Stores the view model, categories, hero item and logo, current profile and the screen's
 * navigation and action callbacks from one HomeFocusTracker call. Invoking it repeats that call
 * with them, passing the four captured changed ints followed by the composer and flags given at
 * invoke time.
 */
package com.zenvaria.tv.ui.screens.home

import androidx.compose.runtime.Composer
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.Profile

/** Recomposition callback that re-runs HomeFocusTracker with the captured arguments. */
class HomeFocusTrackerRestartLambda(
    @JvmField val viewModel: HomeViewModel,
    @JvmField val categories: List<*>,
    @JvmField val heroItem: MediaItem,
    @JvmField val heroLogoUrl: String,
    @JvmField val cardLogoUrls: Map<*, *>,
    @JvmField val currentProfile: Profile,
    @JvmField val onLiveTvChannelClick: Function4<*, *, *, *, *>,
    @JvmField val onItemClick: Function1<*, *>,
    @JvmField val onSearchClick: Function0<*>,
    @JvmField val onSettingsClick: Function0<*>,
    @JvmField val onProfileClick: Function0<*>,
    @JvmField val onNavigate: Function2<*, *, *>,
    @JvmField val onRefresh: Function0<*>,
    @JvmField val onRowFocused: Function2<*, *, *>,
    @JvmField val onExit: Function0<*>,
    @JvmField val onWatchlistClick: Function0<*>,
    @JvmField val onTvClick: Function0<*>,
    @JvmField val onBeforeAppLaunch: Function0<*>,
    @JvmField val onCardFocused: Function0<*>,
    @JvmField val onPlay: Function4<*, *, *, *, *>,
    @JvmField val onDismiss: Function0<*>,
    @JvmField val changed: Int,
    @JvmField val changed1: Int,
    @JvmField val changed2: Int,
    @JvmField val changed3: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * The composer argument is cast to Composer and the flags to Int, so any other runtime type
     * throws ClassCastException before HomeFocusTracker runs.
     */
    override fun invoke(composer: Any?, changedFlags: Any?): Any? {
        // Argument order mirrors the constructor, so adding or reordering a HomeFocusTracker
        // parameter needs the same change here.
        return HomeFocusTracker(viewModel, categories, heroItem, heroLogoUrl, cardLogoUrls, currentProfile,
            onLiveTvChannelClick, onItemClick, onSearchClick, onSettingsClick, onProfileClick, onNavigate,
            onRefresh, onRowFocused, onExit, onWatchlistClick, onTvClick, onBeforeAppLaunch, onCardFocused, onPlay,
            onDismiss, changed, changed1, changed2, changed3, composer as Composer, changedFlags as Int)
    }
}
