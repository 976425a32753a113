/*
 * Gives every guide row the same content type, so a lazy list can reuse row compositions across
 * channels.
 */
package com.zenvaria.tv.ui.screens.tv

import com.zenvaria.tv.data.model.IptvChannel

private class GuideChannelContentType(private val items: List<IptvChannel>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // The index is still read from the list, so an out-of-range index throws here.
        items[index]
        return "guide_channel_row"
    }
}
