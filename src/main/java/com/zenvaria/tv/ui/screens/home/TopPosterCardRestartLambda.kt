/*
 * Stores one TopPosterCard call's item, logo URL, subtitle, scale, focus and label flags,
 * callbacks and three changed ints. Invoking it calls TopPosterCard again with these values and
 * the composer and flags it is given.
 */
package com.zenvaria.tv.ui.screens.home

import androidx.compose.runtime.Composer
import com.zenvaria.tv.data.model.MediaItem

/** Recomposition callback that re-runs TopPosterCard with the captured arguments. */
class TopPosterCardRestartLambda(
    @JvmField val item: MediaItem,
    @JvmField val logoUrl: String,
    @JvmField val subtitle: String,
    @JvmField val cardScale: Float,
    @JvmField val isFocused: Boolean,
    @JvmField val showLabels: Boolean,
    @JvmField val onLiveTvChannelClick: Function4<*, *, *, *, *>,
    @JvmField val onFocusChanged: Function2<*, *, *>,
    @JvmField val onItemClick: Function1<*, *>,
    @JvmField val getLiveChannelStreamUrl: Function1<*, *>,
    @JvmField val onNavigate: Function1<*, *>,
    @JvmField val changed: Int,
    @JvmField val changed1: Int,
    @JvmField val changed2: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * A composer that is not a Composer, or flags that are not an Int, throw ClassCastException at
     * these casts.
     */
    override fun invoke(composer: Any?, changedFlags: Any?): Any? {
        return TopPosterCard(item, logoUrl, subtitle, cardScale, isFocused, showLabels, onLiveTvChannelClick,
            onFocusChanged, onItemClick, getLiveChannelStreamUrl, onNavigate, changed, changed1, changed2,
            composer as Composer, changedFlags as Int)
    }
}
