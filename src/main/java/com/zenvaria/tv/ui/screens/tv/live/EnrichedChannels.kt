package com.zenvaria.tv.ui.screens.tv.live

import com.zenvaria.tv.data.model.IptvChannel

/**
 * enrich gets the position plus 100: index 0 gets 100, index 2 gets 102.
 */
internal fun enrichedChannels(snapshot: List<IptvChannel>): List<EnrichedChannel> =
    snapshot.mapIndexed { i, ch -> ch.enrich(i + 100) }
