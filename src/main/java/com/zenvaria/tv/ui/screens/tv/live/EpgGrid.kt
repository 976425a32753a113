/*
 * Lays out a channel column and, when programmes are shown, a four-hour guide grid whose header
 * and rows share one horizontal scroll. programsInWindow turns a channel's guide into minute
 * offsets within the window, and timeSlots labels the header in half hours. Focus bookkeeping
 * lives in state maps created by EpgGrid: channel requesters by id, plus per-channel lists of
 * programme requesters and their minute ranges, which each ProgramsRow registers while composed.
 * keepChannelFocus and requestNearestProgramFocus scroll the target row into view, wait two frames
 * so it is composed, then request focus. ChannelRow and ProgramsRow take Enter and the D-pad in
 * preview handlers, before the default focus movement.
 */
package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvaria.tv.data.model.IptvNowNext
import com.zenvaria.tv.data.model.IptvProgram
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The channel's programmes that overlap [windowStart, windowEnd), placed in minutes from the
 * window start and clipped to the window.
 */
internal fun programsInWindow(nowNext: IptvNowNext?, windowStart: Long, windowEnd: Long): List<ProgramPlacement> {
    // With no guide entry the row shows no programme cells.
    if (nowNext == null) return emptyList()
    // isNow and isPast below use this wall-clock time, not the grid's clockTickMillis.
    val now = System.currentTimeMillis()
    // distinctBy keeps the first of programmes sharing a start time, so a recent entry wins over a
    // now or upcoming one with the same start.
    return (nowNext.recent + listOfNotNull(nowNext.now) + nowNext.upcoming)
        .distinctBy { it.startUtcMillis }
        .sortedBy { it.startUtcMillis }
        .filter { it.endUtcMillis > windowStart && it.startUtcMillis < windowEnd }
        .map { p ->
            val start = maxOf(p.startUtcMillis, windowStart)
            // Example: window 10:00–14:00 and a programme from 9:45 to 10:30 → start is clipped to
            // 10:00, so startMin = 0 and durationMin = 30.
            val end = minOf(p.endUtcMillis, windowEnd)
            // Minutes come from integer division and are truncated. The duration is raised to at
            // least 1, so a programme shorter than a minute still gets a cell.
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

/** Which column of the guide grid holds the cursor: the channel cells or the programmes. */
internal enum class EpgGridFocusMode { ChannelList, Epg }

/** A focusable programme cell of a row, in minutes from the window start. */
internal class ProgramFocusTarget(val startMin: Int, val endMin: Int)

// Two frames: the state change that precedes a focus request is composed by then.
private suspend fun awaitComposed() = repeat(2) { withFrameNanos { } }

/**
 * Does nothing when the row is already laid out on screen.
 */
private suspend fun bringRowIntoView(state: LazyListState, idx: Int) {
    val visible = state.layoutInfo.visibleItemsInfo
    if (visible.any { it.index == idx }) return
    val first = visible.firstOrNull()?.index ?: 0
    // A row above the viewport is scrolled to the top. A row below it lands second-to-last: with
    // 10 visible rows and idx 25, the list scrolls to 17, showing 17–26.
    state.scrollToItem(if (idx < first) idx else (idx - visible.size + 2).coerceAtLeast(0))
}

/** Puts the focus on the channel cell of row [idx], scrolling it into view first. */
internal fun keepChannelFocus(
    channels: List<EnrichedChannel>,
    onChannelFocused: (EnrichedChannel) -> Unit,
    scope: CoroutineScope,
    activeChannelFocusId: MutableState<String?>,
    pendingChannelFocusId: MutableState<String?>,
    channelListState: LazyListState,
    channelFocusRequesters: SnapshotStateMap<String, FocusRequester>,
    firstChannelFocusRequester: FocusRequester,
    selectedChannelId: String?,
    selectedChannelFocusRequester: FocusRequester,
    idx: Int
) {
    // An index outside the list does nothing.
    val ch = channels.getOrNull(idx) ?: return
    // Both ids are set before scrolling, so the cursor highlight moves at once even though focus
    // arrives frames later.
    pendingChannelFocusId.value = ch.id
    activeChannelFocusId.value = ch.id
    scope.launch {
        bringRowIntoView(channelListState, idx)
        awaitComposed()
        // When the row has no registered requester, only row 0 or the selected channel can fall
        // back to a shared requester; any other row gets none.
        val requester = channelFocusRequesters[ch.id]
            ?: if (idx == 0) firstChannelFocusRequester else if (ch.id == selectedChannelId) selectedChannelFocusRequester else null
        // If no requester exists or the request throws, the caller is still told of the move
        // through onChannelFocused.
        if (requester == null || runCatching { requester.requestFocus() }.isFailure) {
            pendingChannelFocusId.value = null
            onChannelFocused(ch)
            return@launch
        }
        awaitComposed()
        // Cleared only if no later move has replaced the pending id.
        if (pendingChannelFocusId.value == ch.id) pendingChannelFocusId.value = null
    }
}

/** Moves the channel cursor by [direction] rows; Up on the first row hands over to [onMoveUpFromTopOfChannels]. */
internal fun moveChannelFocus(
    selectedChannelId: String?,
    channels: List<EnrichedChannel>,
    onMoveUpFromTopOfChannels: () -> Unit,
    activeChannelFocusId: MutableState<String?>,
    onChannelFocused: (EnrichedChannel) -> Unit,
    scope: CoroutineScope,
    pendingChannelFocusId: MutableState<String?>,
    channelListState: LazyListState,
    channelFocusRequesters: SnapshotStateMap<String, FocusRequester>,
    firstChannelFocusRequester: FocusRequester,
    selectedChannelFocusRequester: FocusRequester,
    direction: Int
): Boolean {
    // False with no channels, so the key is not consumed.
    if (channels.isEmpty()) return false
    // The start row is the focused channel, then the selected channel, then row 0.
    val current = channels.indexOfFirst { it.id == activeChannelFocusId.value }.takeIf { it >= 0 }
        ?: channels.indexOfFirst { it.id == selectedChannelId }.coerceAtLeast(0)
    if (current == 0 && direction < 0) {
        onMoveUpFromTopOfChannels()
        return true
    }
    // Clamped: Down on the last row gives target == current, so nothing moves but the key is still
    // consumed.
    val target = (current + direction).coerceIn(0, channels.lastIndex)
    if (target != current) {
        keepChannelFocus(
            channels, onChannelFocused, scope, activeChannelFocusId, pendingChannelFocusId, channelListState,
            channelFocusRequesters, firstChannelFocusRequester, selectedChannelId, selectedChannelFocusRequester, target
        )
    }
    return true
}

/**
 * Focuses the programme of row [rowIdx] that holds [anchorStartMin], else the nearest one. False when
 * the row has no programme to focus (or the grid shows none).
 */
internal fun requestNearestProgramFocus(
    channels: List<EnrichedChannel>,
    programFocusTargets: SnapshotStateMap<String, List<ProgramFocusTarget>>,
    programFocusRequesters: SnapshotStateMap<String, List<FocusRequester>>,
    scope: CoroutineScope,
    channelListState: LazyListState,
    rowIdx: Int,
    anchorStartMin: Int
): Boolean {
    val ch = channels.getOrNull(rowIdx) ?: return false
    val known = programFocusTargets[ch.id]
    // False when the row is out of range, has no programmes, or no row has registered targets at
    // all (programmes not shown). A row that simply isn't composed yet still proceeds, because it
    // may register after scrolling.
    if (known?.isEmpty() == true || (known == null && programFocusTargets.isEmpty())) return false
    scope.launch {
        bringRowIntoView(channelListState, rowIdx)
        awaitComposed()
        // Re-read after the two frames, because the scrolled-in row registers its targets only
        // once composed.
        val targets = programFocusTargets[ch.id].orEmpty()
        val requesters = programFocusRequesters[ch.id].orEmpty()
        val nearest = targets.indices.minByOrNull { i ->
            val t = targets[i]
            // A cell containing the anchor scores -1 and wins. Otherwise the score is the distance
            // to its first or last minute. Example: anchor 70, cells [0, 30) and [40, 60) → scores
            // 41 and 11, so the second is chosen.
            if (anchorStartMin >= t.startMin && anchorStartMin < t.endMin) -1 else minOf(kotlin.math.abs(t.startMin - anchorStartMin), kotlin.math.abs(t.endMin - 1 - anchorStartMin))
        } ?: return@launch
        // A failed request is ignored; the function has already returned true.
        runCatching { requesters[nearest].requestFocus() }
    }
    return true
}

/**
 * Covers Enter, D-pad centre and numpad Enter.
 */
internal fun isEnter(event: KeyEvent) = event.key == Key.Enter || event.key == Key.DirectionCenter || event.key == Key.NumPadEnter

/**
 * One channel cell: number, name, now/next and the favourite star. The D-pad moves through the
 * handlers; Enter runs [onClick], a held Enter [onLongPress].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChannelRow(
    channel: EnrichedChannel,
    clockTickMillis: Long,
    now: IptvNowNext?,
    isSelected: Boolean,
    isFavorite: Boolean,
    altBackground: Boolean,
    isCursor: Boolean,
    onClick: () -> Unit,
    onToggleFavorite: () -> Unit,
    onMoveLeft: () -> Unit,
    onMoveRight: () -> Boolean,
    onMoveUp: () -> Boolean,
    onMoveDown: () -> Boolean,
    onPageUp: () -> Boolean,
    onPageDown: () -> Boolean,
    onFocused: () -> Unit,
    rowHeight: Dp,
    onLongPress: () -> Unit,
    modifier: Modifier = Modifier
) {
    var focused by remember { mutableStateOf(false) }
    // Set only by an Enter press that started while this row had focus, so a key-up arriving from
    // elsewhere does not click.
    var enterDown by remember { mutableStateOf(false) }
    var longPressed by remember { mutableStateOf(false) }
    Row(
        modifier
            .height(rowHeight)
            .background(if (isSelected) LiveColors.accent.copy(alpha = 0.2f) else if (altBackground) LiveColors.panel else Color.Transparent)
            .border(2.dp, if (focused || isCursor) LiveColors.accent else Color.Transparent)
            .onFocusChanged {
                focused = it.isFocused
                if (it.isFocused) onFocused()
            }
            .onPreviewKeyEvent { event ->
                if (isEnter(event)) {
                    // A first press (no repeat, not a long press) arms the click. A repeat or
                    // long-press KeyDown while armed fires onLongPress once.
                    if (event.type == KeyEventType.KeyDown) {
                        val native = event.nativeKeyEvent
                        if (native.repeatCount == 0 && !native.isLongPress) enterDown = true
                        else if (enterDown && !longPressed) { longPressed = true; onLongPress() }
                    } else if (event.type == KeyEventType.KeyUp) {
                        // A click fires on release only if no long press happened. Both flags are
                        // reset for the next press.
                        if (enterDown && !longPressed) onClick()
                        enterDown = false
                        longPressed = false
                    }
                    // Enter is always consumed here, so modifiers later in the chain never receive
                    // it.
                    return@onPreviewKeyEvent true
                }
                // Key-ups of other keys pass through untouched.
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (event.key) {
                    Key.DirectionUp -> onMoveUp()
                    Key.DirectionDown -> onMoveDown()
                    Key.PageUp, Key.ChannelUp -> onPageUp()
                    Key.PageDown, Key.ChannelDown -> onPageDown()
                    // Left is always consumed. The other keys return what their handler reports,
                    // which decides whether default focus search runs.
                    Key.DirectionLeft -> { onMoveLeft(); true }
                    Key.DirectionRight -> onMoveRight()
                    else -> false
                }
            }
            .focusable()
            .combinedClickable(onClick = onClick, onLongClick = onLongPress)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(channel.number.toString(), style = LiveType.numberMono, modifier = Modifier.width(48.dp))
        Column(Modifier.weight(1f)) {
            Text(channel.name, color = LiveColors.fg, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            now?.now?.let { Text("Now: ${it.title}", color = LiveColors.fgMute, fontSize = 13.sp, maxLines = 1) }
            // Next appears only on rows taller than 56 dp (list mode's 84 dp rows, not the grid's
            // 56 dp rows) and only while its start is later than one minute before the clock tick.
            now?.next?.takeIf { rowHeight > 56.dp && it.startUtcMillis > clockTickMillis - 60_000L }?.let {
                Text("Next: ${formatClock(it.startUtcMillis)} ${it.title}", color = LiveColors.fgMute, fontSize = 12.sp, maxLines = 1)
            }
        }
        // The star can't take focus, so D-pad navigation skips it; it reacts only to clicks.
        Icon(
            if (isFavorite) Icons.Filled.Star else Icons.Outlined.StarBorder,
            contentDescription = if (isFavorite) "Remove favourite" else "Add favourite",
            tint = if (isFavorite) LiveColors.accent else LiveColors.fgMute,
            modifier = Modifier.focusProperties { canFocus = false }.clickable(onClick = onToggleFavorite).padding(8.dp)
        )
    }
}

/**
 * The programme cells of one channel on the shared timeline. Left/Right step programme by
 * programme (Left on the first leaves the guide), Up/Down go to the row above or below, Enter picks.
 */
@Composable
internal fun ProgramsRow(
    channel: EnrichedChannel,
    programs: List<ProgramPlacement>,
    clockTickMillis: Long,
    windowStartMillis: Long,
    windowEndMillis: Long,
    totalWidth: Dp,
    pxPerMin: Float,
    altBackground: Boolean,
    isCursor: Boolean,
    interactive: Boolean,
    rowHeight: Dp,
    onSelected: (IptvProgram?) -> Unit,
    onFocused: () -> Unit,
    onMoveVertical: (Int, Int) -> Boolean,
    onMoveLeft: () -> Boolean,
    rowIndex: Int,
    focusRequesters: SnapshotStateMap<String, List<FocusRequester>>,
    focusTargets: SnapshotStateMap<String, List<ProgramFocusTarget>>
) {
    // New requesters are built whenever the channel or its placements change, so indices always
    // match the programs list.
    val requesters = remember(channel.id, programs) { programs.map { FocusRequester() } }
    // Registers this row's requesters and minute ranges under its channel id while it is composed.
    DisposableEffect(channel.id, requesters) {
        focusRequesters[channel.id] = requesters
        focusTargets[channel.id] = programs.map { ProgramFocusTarget(it.startMin, it.endMin) }
        onDispose {
            // Removes the entry only if it still holds this row's list, so a newer registration
            // for the same channel is not wiped.
            if (focusRequesters[channel.id] === requesters) {
                focusRequesters.remove(channel.id)
                focusTargets.remove(channel.id)
            }
        }
    }
    Box(Modifier.width(totalWidth).height(rowHeight).background(if (altBackground) LiveColors.panelDeep else Color.Transparent)) {
        programs.forEachIndexed { i, placement ->
            var focused by remember { mutableStateOf(false) }
            var enterDown by remember { mutableStateOf(false) }
            Text(
                placement.program.title,
                color = if (placement.isPast) LiveColors.fgMute else LiveColors.fg, fontSize = 13.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.offset(x = (placement.startMin * pxPerMin).dp)
                    .width((placement.durationMin * pxPerMin).dp).fillMaxHeight()
                    .background(if (placement.isNow) LiveColors.accent.copy(alpha = 0.25f) else LiveColors.panel)
                    .border(if (focused) 2.dp else 1.dp, if (focused) LiveColors.accent else if (isCursor && placement.isNow) LiveColors.fgMute else LiveColors.divider)
                    .focusRequester(requesters[i])
                    .onFocusChanged {
                        focused = it.isFocused
                        if (it.isFocused) onFocused()
                    }
                    .onPreviewKeyEvent { event ->
                        if (isEnter(event)) {
                            // A KeyUp without a KeyDown on this cell selects nothing.
                            if (event.type == KeyEventType.KeyDown) enterDown = true
                            else if (event.type == KeyEventType.KeyUp && enterDown) { enterDown = false; onSelected(placement.program) }
                            return@onPreviewKeyEvent true
                        }
                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        when (event.key) {
                            // Left on the first cell is handed to onMoveLeft, whose result decides
                            // whether the key is consumed.
                            Key.DirectionLeft -> if (i > 0) { requesters[i - 1].requestFocus(); true } else onMoveLeft()
                            // Right on the last cell is consumed and keeps focus where it is.
                            Key.DirectionRight -> { if (i < programs.lastIndex) requesters[i + 1].requestFocus(); true }
                            // Passes the row index above (which can be -1) and this cell's start
                            // minute.
                            Key.DirectionUp -> onMoveVertical(rowIndex - 1, placement.startMin)
                            Key.DirectionDown -> onMoveVertical(rowIndex + 1, placement.startMin)
                            else -> false
                        }
                    }
                    .focusable(interactive)
                    .clickable(enabled = interactive) { onSelected(placement.program) }
                    .padding(6.dp)
            )
        }
    }
}

/**
 * The channel column, and with [showPrograms] the guide grid beside it: a time header and one
 * programme row per channel, all scrolling together. [focusSignal] rising puts the focus on the
 * selected channel.
 */
@Composable
internal fun EpgGrid(
    channels: List<EnrichedChannel>,
    nowNext: Map<String, IptvNowNext>,
    favorites: Set<String>,
    selectedChannelId: String?,
    gridFocused: Boolean,
    focusMode: EpgGridFocusMode,
    showPrograms: Boolean,
    clockTickMillis: Long,
    focusSignal: Int,
    onChannelSelect: (EnrichedChannel, IptvProgram?) -> Unit,
    onChannelFavoriteToggle: (String) -> Unit,
    onChannelLongPress: (EnrichedChannel) -> Unit,
    onChannelFocused: (EnrichedChannel) -> Unit,
    onMoveLeftFromChannels: () -> Unit,
    onMoveUpFromTopOfChannels: () -> Unit,
    onEnterEpg: (EnrichedChannel) -> Unit,
    onExitEpg: (EnrichedChannel?) -> Unit,
    onProgramSelect: (EnrichedChannel, IptvProgram?) -> Unit,
    modifier: Modifier = Modifier
) {
    // Floors the clock to a half hour, then steps back one more half hour. Example: 10:47 → 10:30
    // → windowStart 10:00, windowEnd 14:00.
    val windowStart = clockTickMillis - clockTickMillis % (30 * 60_000L) - 30 * 60_000L
    val windowEnd = windowStart + 4 * 60 * 60_000L
    val pxPerMin = 6f
    // 240 minutes × 6 = 1440 dp of timeline.
    val totalWidth = ((windowEnd - windowStart) / 60_000 * pxPerMin).dp
    val hScroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    val channelListState = rememberLazyListState()
    // These maps are filled by the rows and read by the focus helpers, so all of them live as long
    // as the grid.
    val channelFocusRequesters = remember { mutableStateMapOf<String, FocusRequester>() }
    val programFocusTargets = remember { mutableStateMapOf<String, List<ProgramFocusTarget>>() }
    val programFocusRequesters = remember { mutableStateMapOf<String, List<FocusRequester>>() }
    val firstChannelFocusRequester = remember { FocusRequester() }
    val selectedChannelFocusRequester = remember { FocusRequester() }
    val activeChannelFocusId = remember { mutableStateOf<String?>(null) }
    val pendingChannelFocusId = remember { mutableStateOf<String?>(null) }
    // Reset to showPrograms whenever showPrograms changes.
    val epgReady = remember(showPrograms) { mutableStateOf(showPrograms) }
    // Only positive values trigger. Because the effect is keyed on the value, repeating the same
    // value does not refocus. If the selected channel is not found, row 0 is focused.
    LaunchedEffect(focusSignal) {
        if (focusSignal > 0) {
            keepChannelFocus(
                channels, onChannelFocused, scope, activeChannelFocusId, pendingChannelFocusId, channelListState,
                channelFocusRequesters, firstChannelFocusRequester, selectedChannelId, selectedChannelFocusRequester,
                channels.indexOfFirst { it.id == selectedChannelId }.coerceAtLeast(0)
            )
        }
    }
    BoxWithConstraints(modifier.background(LiveColors.bg)) {
        // With programmes shown the channel column is 240 dp; without them it takes nearly the
        // full width.
        val channelColumnWidth = if (showPrograms) 240.dp else maxWidth - 1.dp
        val rowHeight = if (showPrograms) 56.dp else 84.dp
        val item = EpgGridChannelItem(
            channels, rowHeight, channelFocusRequesters, selectedChannelId, nowNext, favorites, gridFocused, focusMode,
            channelColumnWidth, firstChannelFocusRequester, selectedChannelFocusRequester, clockTickMillis, onChannelSelect,
            onChannelFavoriteToggle, onMoveLeftFromChannels, windowStart, onEnterEpg, channels, scope, channelListState,
            activeChannelFocusId, pendingChannelFocusId, onChannelFocused, onMoveUpFromTopOfChannels, hScroll,
            programFocusTargets, programFocusRequesters, windowEnd, totalWidth, pxPerMin, onExitEpg, onProgramSelect,
            epgReady, onChannelLongPress
        )
        // onKeyEvent runs only for keys that no focused row has consumed.
        Column(
            Modifier.fillMaxSize().onKeyEvent(
                EpgGridBackKeyHandler(focusMode, onExitEpg, selectedChannelId, selectedChannelFocusRequester, onMoveLeftFromChannels, channels)
            )
        ) {
            if (showPrograms) Row(Modifier.fillMaxWidth().height(32.dp)) {
                // The spacer is as wide as the channel column plus 1 dp, so header times line up
                // over the programme area.
                Box(Modifier.width(channelColumnWidth + 1.dp))
                // The same hScroll is passed to the row item, so the header scrolls together with
                // the programme rows.
                Box(Modifier.weight(1f).horizontalScroll(hScroll)) {
                    Box(Modifier.width(totalWidth).fillMaxHeight()) {
                        // Slot i sits at i × 30 min × 6 = 180 dp intervals, matching the cells'
                        // minute offsets.
                        timeSlots(windowStart, windowEnd, clockTickMillis).forEachIndexed { i, slot ->
                            Text(
                                slot.label, color = if (slot.isNow) LiveColors.accent else LiveColors.fgMute, fontSize = 13.sp,
                                modifier = Modifier.offset(x = (i * 30 * pxPerMin).dp).padding(start = 4.dp, top = 6.dp)
                            )
                        }
                    }
                }
            }
            LazyColumn(state = channelListState) {
                items(
                    channels.size,
                    key = ItemsIndexedKey({ _, ch: EnrichedChannel -> ch.id }, channels),
                    contentType = ItemsIndexedContentType(channels)
                ) { index -> with(item) { Item(index) } }
            }
        }
    }
}
