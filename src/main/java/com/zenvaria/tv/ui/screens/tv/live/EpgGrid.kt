package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvaria.tv.data.model.IptvNowNext

/**
 * The channel's programmes that overlap [windowStart, windowEnd), placed in minutes from the
 * window start and clipped to the window.
 */
internal fun programsInWindow(nowNext: IptvNowNext?, windowStart: Long, windowEnd: Long): List<ProgramPlacement> {
    if (nowNext == null) return emptyList()
    val now = System.currentTimeMillis()
    return (nowNext.recent + listOfNotNull(nowNext.now) + nowNext.upcoming)
        .distinctBy { it.startUtcMillis }
        .sortedBy { it.startUtcMillis }
        .filter { it.endUtcMillis > windowStart && it.startUtcMillis < windowEnd }
        .map { p ->
            val start = maxOf(p.startUtcMillis, windowStart)
            val end = minOf(p.endUtcMillis, windowEnd)
            ProgramPlacement(
                program = p,
                startMin = ((start - windowStart) / 60_000).toInt(),
                durationMin = ((end - start) / 60_000).toInt().coerceAtLeast(1),
                isNow = p.startUtcMillis <= now && p.endUtcMillis > now,
                isPast = p.endUtcMillis <= now
            )
        }
}

/** Half-hour slots of the window; the one holding [now] is marked. */
internal fun timeSlots(windowStart: Long, windowEnd: Long, now: Long): List<TimeSlot> =
    (windowStart until windowEnd step 30 * 60_000L).map { TimeSlot(it, formatClock(it), now >= it && now < it + 30 * 60_000L) }

/**
 * The guide grid: a time header and one row per channel; all programme rows scroll together.
 * A programme's cell opens its channel.
 */
@Composable
internal fun EpgGrid(
    channels: List<EnrichedChannel>,
    nowNext: Map<String, IptvNowNext>,
    clockMillis: Long,
    onChannelSelect: (EnrichedChannel) -> Unit,
    modifier: Modifier = Modifier
) {
    val windowStart = clockMillis - clockMillis % (30 * 60_000L) - 30 * 60_000L
    val windowEnd = windowStart + 4 * 60 * 60_000L
    val dpPerMin = 6f
    val totalWidth = ((windowEnd - windowStart) / 60_000 * dpPerMin).dp
    val hScroll: ScrollState = rememberScrollState()
    Column(modifier.background(LiveColors.bg)) {
        Row(Modifier.fillMaxWidth().height(32.dp)) {
            Box(Modifier.width(180.dp))
            Box(Modifier.weight(1f).horizontalScroll(hScroll)) {
                Box(Modifier.width(totalWidth).fillMaxHeight()) {
                    timeSlots(windowStart, windowEnd, clockMillis).forEachIndexed { i, slot ->
                        Text(
                            slot.label, color = if (slot.isNow) LiveColors.accent else LiveColors.fgMute, fontSize = 13.sp,
                            modifier = Modifier.offset(x = (i * 30 * dpPerMin).dp).padding(start = 4.dp, top = 6.dp)
                        )
                    }
                }
            }
        }
        LazyColumn {
            items(channels, key = { it.id }) { ch ->
                val programs = remember(ch.id, nowNext[ch.id], windowStart) { programsInWindow(nowNext[ch.id], windowStart, windowEnd) }
                Row(Modifier.fillMaxWidth().height(56.dp)) {
                    Text(
                        "${ch.number}  ${ch.name}", color = LiveColors.fg, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.width(180.dp).fillMaxHeight().background(LiveColors.panelDeep).clickable { onChannelSelect(ch) }.padding(8.dp)
                    )
                    Box(Modifier.width(1.dp).fillMaxHeight().background(LiveColors.divider))
                    Box(Modifier.weight(1f).fillMaxHeight().horizontalScroll(hScroll)) {
                        Box(Modifier.width(totalWidth).fillMaxHeight()) {
                            programs.forEach { placement ->
                                Text(
                                    placement.program.title,
                                    color = if (placement.isPast) LiveColors.fgMute else LiveColors.fg, fontSize = 13.sp,
                                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.offset(x = (placement.startMin * dpPerMin).dp)
                                        .width((placement.durationMin * dpPerMin).dp).fillMaxHeight()
                                        .background(if (placement.isNow) LiveColors.accent.copy(alpha = 0.25f) else LiveColors.panel)
                                        .border(1.dp, LiveColors.divider)
                                        .clickable { onChannelSelect(ch) }.padding(6.dp)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
