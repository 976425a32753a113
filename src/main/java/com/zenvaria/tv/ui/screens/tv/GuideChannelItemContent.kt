/*
 * Renders one channel row of the program guide. It looks up the channel's now/next slice by id and
 * splits it into recent, current and upcoming programs, then hands them to GuideChannelRow. The
 * row also gets focus, playing, favorite and highlight flags, the time window and the current
 * clock value.
 */
package com.zenvaria.tv.ui.screens.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zenvaria.tv.data.model.IptvChannel
import com.zenvaria.tv.data.model.IptvNowNext
import com.zenvaria.tv.data.model.IptvProgram

private class GuideChannelItemContent(
    private val items: List<IptvChannel>,
    private val guideFocused: Boolean,
    private val focusedChannelIndex: Int,
    private val nowNext: Map<String, IptvNowNext>,
    private val playingChannelId: String?,
    private val favoriteChannels: Set<String>,
    private val windowStart: Long,
    private val windowEnd: Long,
    private val nowRatio: Float,
    private val isMobile: Boolean,
    private val onChannelClick: (Int) -> Unit,
    private val now: MutableState<Long>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        // Focus is drawn only while the guide is focused and this index matches.
        val focused = guideFocused && index == focusedChannelIndex
        val slice = nowNext[channel.id]
        // Next, later and upcoming programs, deduplicated by start/end time.
        val upcoming = remember(slice) {
            // Programs are added as next, later, then upcoming; distinctBy keeps the first
            // occurrence, so a program repeated in upcoming stays in its earlier place. The list
            // is rebuilt only when the slice object changes.
            buildList<IptvProgram> {
                slice?.next?.let { add(it) }
                slice?.later?.let { add(it) }
                slice?.upcoming?.let { addAll(it) }
            }
                .distinctBy { "${it.startUtcMillis}-${it.endUtcMillis}" }
        }
        // A channel with no slice gets no recent programs and no current program.
        val recent = slice?.recent ?: emptyList()
        val program = slice?.now
        val isPlaying = channel.id == playingChannelId
        val isFavorite = channel.id in favoriteChannels
        // The playing channel stays highlighted even when focus is on another row.
        val highlighted = focused || isPlaying
        // Reading the state value during composition makes the row recompose whenever the clock
        // state is updated.
        val nowMillis = now.value
        // The remembered click object keeps one identity per callback and index.
        val onClick = remember(onChannelClick, index) { GuideChannelClick(onChannelClick, index) }
        GuideChannelRow(
            channel = channel,
            recentPrograms = recent,
            currentProgram = program,
            upcomingPrograms = upcoming,
            isFocused = focused,
            isPlaying = isPlaying,
            isFavorite = isFavorite,
            isHighlighted = highlighted,
            windowStart = windowStart,
            windowEnd = windowEnd,
            nowMillis = nowMillis,
            nowRatio = nowRatio,
            isMobile = isMobile,
            onClick = onClick
        )
    }
}
