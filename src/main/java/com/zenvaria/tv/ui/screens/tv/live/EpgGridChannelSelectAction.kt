/*
 * When invoked, selects the captured channel through the supplied callback and always passes null
 * for the program.
 */
package com.zenvaria.tv.ui.screens.tv.live

import com.zenvaria.tv.data.model.IptvProgram

internal class EpgGridChannelSelectAction(
    onChannelSelect: (EnrichedChannel, IptvProgram?) -> Unit,
    ch: EnrichedChannel
) : () -> Unit {
    private val onChannelSelect: (EnrichedChannel, IptvProgram?) -> Unit = onChannelSelect
    private val ch: EnrichedChannel = ch

    override fun invoke() {
        onChannelSelect(ch, null)
    }
}
