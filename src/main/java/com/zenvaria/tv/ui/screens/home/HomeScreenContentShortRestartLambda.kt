/*
 * Captures the arguments of a shorter HomeScreenContent call, made up of 23 values and four
 * changed ints, and repeats that call when invoked with a composer and flags. It has no profile,
 * clock, sync, search or sidebar-toggle inputs. Its onNavigate takes one argument, unlike the
 * two-argument onNavigate stored by HomeScreenContentRestartLambda.
 */
package com.zenvaria.tv.ui.screens.home

import androidx.compose.runtime.Composer
import com.zenvaria.tv.data.model.MediaItem

/** Recomposition callback that re-runs HomeScreenContent with the captured arguments. */
class HomeScreenContentShortRestartLambda(
    @JvmField val categories: List<*>,
    @JvmField val cardLogoUrls: Map<*, *>,
    @JvmField val focusState: HomeFocusState,
    @JvmField val isLoading: Boolean,
    @JvmField val heroAlpha: Float,
    @JvmField val backgroundColor: Long,
    @JvmField val showHero: Boolean,
    @JvmField val isSidebarVisible: Boolean,
    @JvmField val onItemClick: Function1<*, *>,
    @JvmField val heroItem: MediaItem,
    @JvmField val heroLogoUrl: String,
    @JvmField val onHeroPlay: Function0<*>,
    @JvmField val onHeroDetails: Function0<*>,
    @JvmField val onLiveTvChannelClick: Function4<*, *, *, *, *>,
    @JvmField val onItemFocused: Function1<*, *>,
    @JvmField val onRowFocused: Function2<*, *, *>,
    @JvmField val onCardFocused: Function0<*>,
    @JvmField val onCategoryFocused: Function1<*, *>,
    @JvmField val onMarkWatched: Function1<*, *>,
    @JvmField val onPlay: Function4<*, *, *, *, *>,
    @JvmField val getLiveChannelStreamUrl: Function1<*, *>,
    @JvmField val onItemLongClick: Function2<*, *, *>,
    @JvmField val onNavigate: Function1<*, *>,
    @JvmField val changed: Int,
    @JvmField val changed1: Int,
    @JvmField val changed2: Int,
    @JvmField val changed3: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Casts composer to Composer and changedFlags to Int, so a different runtime type throws
     * ClassCastException.
     */
    override fun invoke(composer: Any?, changedFlags: Any?): Any? {
        // Here heroAlpha (a Float) sits fifth and backgroundColor (a Long) sixth, the reverse of
        // the long call, so this call resolves to a different HomeScreenContent declaration. Keep
        // the order matched to that declaration when either one changes.
        return HomeScreenContent(categories, cardLogoUrls, focusState, isLoading, heroAlpha, backgroundColor,
            showHero, isSidebarVisible, onItemClick, heroItem, heroLogoUrl, onHeroPlay, onHeroDetails,
            onLiveTvChannelClick, onItemFocused, onRowFocused, onCardFocused, onCategoryFocused, onMarkWatched,
            onPlay, getLiveChannelStreamUrl, onItemLongClick, onNavigate, changed, changed1, changed2, changed3,
            composer as Composer, changedFlags as Int)
    }
}
