/*
 * Keeps the complete argument set of the long HomeScreenContent call: category data, focus state,
 * colours as Longs, hero, sidebar and search visibility, profile and sync status, live TV settings
 * and the EPG map, plus every screen callback. Invoking it calls that HomeScreenContent again with
 * the captured values, the seven ints changed through changed6, and the composer and flags
 * supplied by the caller. The fields are vals, so each repeat call receives the same references
 * and primitives captured at construction.
 */
package com.zenvaria.tv.ui.screens.home

import androidx.compose.runtime.Composer
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.Profile
import com.zenvaria.tv.data.repository.CloudSyncStatus

/** Recomposition callback that re-runs HomeScreenContent with the captured arguments. */
class HomeScreenContentRestartLambda(
    @JvmField val categories: List<*>,
    @JvmField val cardLogoUrls: Map<*, *>,
    @JvmField val focusState: HomeFocusState,
    @JvmField val isLoading: Boolean,
    @JvmField val backgroundColor: Long,
    @JvmField val heroAlpha: Float,
    @JvmField val accentColor: Long,
    @JvmField val showHero: Boolean,
    @JvmField val isSidebarVisible: Boolean,
    @JvmField val isSearchVisible: Boolean,
    @JvmField val onSidebarToggle: Function0<*>,
    @JvmField val isRefreshing: Boolean,
    @JvmField val heroItem: MediaItem,
    @JvmField val heroLogoUrl: String,
    @JvmField val onHeroPlay: Function0<*>,
    @JvmField val onHeroDetails: Function0<*>,
    @JvmField val currentProfile: Profile,
    @JvmField val profileCount: Int,
    @JvmField val clockText: String,
    @JvmField val cloudSyncStatus: CloudSyncStatus,
    @JvmField val isOffline: Boolean,
    @JvmField val onItemClick: Function1<*, *>,
    @JvmField val onLiveTvChannelClick: Function4<*, *, *, *, *>,
    @JvmField val onItemFocused: Function1<*, *>,
    @JvmField val onSearchClick: Function0<*>,
    @JvmField val onSettingsClick: Function0<*>,
    @JvmField val onProfileClick: Function0<*>,
    @JvmField val onNavigate: Function2<*, *, *>,
    @JvmField val onRefresh: Function0<*>,
    @JvmField val onRowFocused: Function2<*, *, *>,
    @JvmField val onCategoryFocused: Function1<*, *>,
    @JvmField val onMarkWatched: Function1<*, *>,
    @JvmField val onExit: Function0<*>,
    @JvmField val onWatchlistClick: Function0<*>,
    @JvmField val onTvClick: Function0<*>,
    @JvmField val onItemLongClick: Function2<*, *, *>,
    @JvmField val onContextAction: Function3<*, *, *, *>,
    @JvmField val onBeforeAppLaunch: Function0<*>,
    @JvmField val onCardFocused: Function0<*>,
    @JvmField val liveEpg: Map<*, *>,
    @JvmField val onPlay: Function4<*, *, *, *, *>,
    @JvmField val getLiveChannelStreamUrl: Function1<*, *>,
    @JvmField val isLiveTvEnabled: Boolean,
    @JvmField val onDismiss: Function0<*>,
    @JvmField val changed: Int,
    @JvmField val changed1: Int,
    @JvmField val changed2: Int,
    @JvmField val changed3: Int,
    @JvmField val changed4: Int,
    @JvmField val changed5: Int,
    @JvmField val changed6: Int
) : Function2<Any?, Any?, Any?> {

    // composer must be a Composer and changedFlags an Int at runtime; otherwise the casts throw
    // ClassCastException and HomeScreenContent is never reached.
    override fun invoke(composer: Any?, changedFlags: Any?): Any? {
        // The 44 captured values are passed positionally in constructor order, so this list must
        // track HomeScreenContent's parameters exactly. For example, backgroundColor comes before
        // heroAlpha here, the reverse of HomeScreenContentShortRestartLambda's order. Swapping two
        // neighbours of the same type, such as onSearchClick and onSettingsClick, would still
        // compile but would send clicks to the wrong handler.
        return HomeScreenContent(categories, cardLogoUrls, focusState, isLoading, backgroundColor, heroAlpha,
            accentColor, showHero, isSidebarVisible, isSearchVisible, onSidebarToggle, isRefreshing, heroItem,
            heroLogoUrl, onHeroPlay, onHeroDetails, currentProfile, profileCount, clockText, cloudSyncStatus,
            isOffline, onItemClick, onLiveTvChannelClick, onItemFocused, onSearchClick, onSettingsClick,
            onProfileClick, onNavigate, onRefresh, onRowFocused, onCategoryFocused, onMarkWatched, onExit,
            onWatchlistClick, onTvClick, onItemLongClick, onContextAction, onBeforeAppLaunch, onCardFocused,
            liveEpg, onPlay, getLiveChannelStreamUrl, isLiveTvEnabled, onDismiss, changed, changed1, changed2,
            changed3, changed4, changed5, changed6, composer as Composer, changedFlags as Int)
    }
}
