/*
 * Captures the full argument list of a ContentRows call, including the shared HomeFocusState, the
 * loading flag, the background colour as a Long and the row callbacks. Invoking it calls
 * ContentRows again with identical values plus the composer and flags passed to invoke.
 */
package com.zenvaria.tv.ui.screens.home

import androidx.compose.runtime.Composer

/** Recomposition callback that re-runs ContentRows with the captured arguments. */
class ContentRowsRestartLambda(
    @JvmField val categories: List<*>,
    @JvmField val cardLogoUrls: Map<*, *>,
    @JvmField val focusState: HomeFocusState,
    @JvmField val isLoading: Boolean,
    @JvmField val cardScale: Float,
    @JvmField val backgroundColor: Long,
    @JvmField val showLabels: Boolean,
    @JvmField val onItemClick: Function1<*, *>,
    @JvmField val onItemFocused: Function1<*, *>,
    @JvmField val onBeforeAppLaunch: Function0<*>,
    @JvmField val onMarkWatched: Function1<*, *>,
    @JvmField val getLiveChannelStreamUrl: Function1<*, *>,
    @JvmField val onLiveTvChannelClick: Function4<*, *, *, *, *>,
    @JvmField val onCategoryFocused: Function1<*, *>,
    @JvmField val onFocusChanged: Function2<*, *, *>,
    @JvmField val onNavigate: Function1<*, *>,
    @JvmField val changed: Int,
    @JvmField val changed1: Int,
    @JvmField val changed2: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changedFlags: Any?): Any? {
        // Arguments go in constructor order, which must stay aligned with ContentRows' parameter
        // list. changed, changed1 and changed2 are passed through unchanged, just ahead of the
        // composer.
        return ContentRows(categories, cardLogoUrls, focusState, isLoading, cardScale, backgroundColor, showLabels,
            onItemClick, onItemFocused, onBeforeAppLaunch, onMarkWatched, getLiveChannelStreamUrl,
            onLiveTvChannelClick, onCategoryFocused, onFocusChanged, onNavigate, changed, changed1, changed2,
            composer as Composer, changedFlags as Int)
    }
}
