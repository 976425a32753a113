/*
 * Holds every argument of one ContentRow call so the call can be repeated later: invoke passes the
 * stored category, display flags, scale, focus index, callbacks and three changed ints to
 * ContentRow, then adds the composer and flags it receives. The fields are vals exposed as plain
 * Java fields through @JvmField, so they keep the values given at construction.
 */
package com.zenvaria.tv.ui.screens.home

import androidx.compose.runtime.Composer
import com.zenvaria.tv.data.model.Category

/** Recomposition callback that re-runs ContentRow with the captured arguments. */
class ContentRowRestartLambda(
    @JvmField val category: Category,
    @JvmField val cardLogoUrls: Map<*, *>,
    @JvmField val isFirstRow: Boolean,
    @JvmField val isFocused: Boolean,
    @JvmField val isCurrentRow: Boolean,
    @JvmField val cardScale: Float,
    @JvmField val focusedItemIndex: Int,
    @JvmField val showLabels: Boolean,
    @JvmField val isCompact: Boolean,
    @JvmField val onItemClick: Function1<*, *>,
    @JvmField val onItemFocused: Function2<*, *, *>,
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

    /**
     * Both parameters are typed Any?, so a composer that is not a Composer, or flags that are not
     * an Int, fail with ClassCastException before ContentRow runs.
     */
    override fun invoke(composer: Any?, changedFlags: Any?): Any? {
        return ContentRow(category, cardLogoUrls, isFirstRow, isFocused, isCurrentRow, cardScale, focusedItemIndex,
            showLabels, isCompact, onItemClick, onItemFocused, onBeforeAppLaunch, onMarkWatched,
            getLiveChannelStreamUrl, onLiveTvChannelClick, onCategoryFocused, onFocusChanged, onNavigate, changed,
            changed1, changed2, composer as Composer, changedFlags as Int)
    }
}
