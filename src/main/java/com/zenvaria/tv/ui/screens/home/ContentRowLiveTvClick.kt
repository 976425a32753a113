/*
 * Handles a live TV card click: focus is reported first, then the stream URL is looked up by item
 * id and, only if it is non-blank, passed on with the channel details.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.IptvNowNext
import com.zenvaria.tv.data.model.MediaItem

/** Opens a live TV channel when a stream URL is available for it. */
internal class ContentRowLiveTvClick(
    @JvmField val onCardFocused: () -> Unit,
    @JvmField val getLiveChannelStreamUrl: (Int) -> String?,
    @JvmField val item: MediaItem,
    @JvmField val onLiveTvChannelClick: ((String, String, String, String) -> Unit)?,
    @JvmField val channelId: String,
    @JvmField val epg: IptvNowNext?
) : Function0<Unit> {

    override fun invoke() {
        handleChannelClick()
    }

    fun handleChannelClick() {
        onCardFocused()
        val streamUrl = getLiveChannelStreamUrl(item.id) ?: ""
        if (!streamUrl.isBlank()) {
            // When a URL is found, onLiveTvChannelClick must be non-null, because it is
            // force-unwrapped here.
            val onClick = onLiveTvChannelClick!!
            onClick(streamUrl, channelId, item.title, epg?.now?.title ?: "")
        }
    }
}
