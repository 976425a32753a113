package com.zenvaria.tv.ui.screens.home

import androidx.compose.runtime.State
import com.zenvaria.tv.data.model.MediaItem

/** Forwards a card click to the latest item-click callback. */
internal class ContentRowCardClick(
    @JvmField val latestOnItemClick: State<(MediaItem) -> Unit>,
    @JvmField val item: MediaItem
) : Function0<Unit> {

    override fun invoke() {
        handleClick()
    }

    fun handleClick() {
        // The State is read at click time, so the callback current when clicked runs, not the one
        // held at creation.
        latestOnItemClick.value.invoke(item)
    }
}
