/*
 * Draws one EPG grid row for the channel at a given index: a fixed-width channel cell, a 1dp
 * divider, then a programme strip that fills the remaining width. All of the list-wide state is
 * handed in through the constructor and passed on, row by row, to the action and callback objects
 * wired into ChannelRow and ProgramsRow. That state is the focus-requester maps, the active and
 * pending channel-focus ids, the list state and the coroutine scope. Every row built by one
 * instance uses the same hScroll, so all programme strips scroll sideways together. A row's
 * programme strip is composed only after epgReady turns true.
 */
package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.zenvaria.tv.data.model.IptvNowNext
import com.zenvaria.tv.data.model.IptvProgram

/**
 * Content of one indexed item of the EPG grid list: the channel cell followed by its programme row.
 */
internal class EpgGridChannelItem(
    private val items: List<EnrichedChannel>,
    private val rowHeight: androidx.compose.ui.unit.Dp,
    private val channelFocusRequesters: SnapshotStateMap<String, FocusRequester>,
    private val selectedChannelId: String?,
    private val nowNext: Map<String, IptvNowNext>,
    private val favorites: Set<String>,
    private val gridFocused: Boolean,
    private val focusMode: EpgGridFocusMode,
    private val channelColumnWidth: androidx.compose.ui.unit.Dp,
    private val firstChannelFocusRequester: FocusRequester,
    private val selectedChannelFocusRequester: FocusRequester,
    private val clockTickMillis: Long,
    private val onChannelSelect: (EnrichedChannel, IptvProgram?) -> Unit,
    private val onChannelFavoriteToggle: (String) -> Unit,
    private val onMoveLeftFromChannels: () -> Unit,
    private val windowStartMillis: Long,
    private val onEnterEpg: (EnrichedChannel) -> Unit,
    private val channels: List<EnrichedChannel>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val channelListState: LazyListState,
    private val activeChannelFocusId: androidx.compose.runtime.MutableState<String?>,
    private val pendingChannelFocusId: androidx.compose.runtime.MutableState<String?>,
    private val onChannelFocused: (EnrichedChannel) -> Unit,
    private val onMoveUpFromTopOfChannels: () -> Unit,
    private val hScroll: ScrollState,
    private val programFocusTargets: SnapshotStateMap<String, List<ProgramFocusTarget>>,
    private val programFocusRequesters: SnapshotStateMap<String, List<FocusRequester>>,
    private val windowEndMillis: Long,
    private val totalWidth: androidx.compose.ui.unit.Dp,
    private val pxPerMin: Float,
    private val onExitEpg: (EnrichedChannel?) -> Unit,
    private val onProgramSelect: (EnrichedChannel, IptvProgram?) -> Unit,
    private val epgReady: androidx.compose.runtime.MutableState<Boolean>,
    private val onChannelLongPress: (EnrichedChannel) -> Unit,
) {
    // Declared on LazyItemScope, so it can only be called from inside a lazy list item block. The
    // index addresses items, and it also sets the row's zebra striping and whether the row holds
    // the first-channel requester.
    @Composable
    fun LazyItemScope.Item(index: Int) {
                // Throws IndexOutOfBoundsException if index is outside items, so the lazy list's
                // item count must match items.size.
                val ch = items[index]
                // Keyed on ch.id, so the same FocusRequester survives recompositions while this
                // slot shows the same channel. If a different channel lands at this index, a fresh
                // requester is created.
                val channelFocusRequester = remember(ch.id) { FocusRequester() }
                // SideEffect runs after every successful composition of this item. It hands the
                // shared map, the channel and this row's requester to
                // EpgGridChannelFocusRegistration, so that code outside this row can work with the
                // requester.
                SideEffect(EpgGridChannelFocusRegistration(channelFocusRequesters, ch, channelFocusRequester))

                // Height is fixed to rowHeight and children are top-aligned, so the divider and
                // programme strip use fillMaxHeight to match the channel cell.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(rowHeight),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Selection alone drives isSelected. The cursor below also needs gridFocused
                    // and ChannelList mode, so a selected channel in Epg mode shows as selected
                    // without the channel cursor. In that case ProgramsRow gets isCursor instead.
                    val isChannelSelected = ch.id == selectedChannelId
                    // Each handler is wrapped in remember with the values it captures as keys, so
                    // a new action object is built only when one of those keys changes.
                    // onMoveRight, the move and page handlers, and the programme callbacks all
                    // receive the same shared focus maps and state holders, so their effects meet
                    // in that shared state. An odd index sets altBackground: index 3 is striped,
                    // index 4 is not. The channel cell always carries its own requester. Index 0
                    // also carries firstChannelFocusRequester, and the selected channel also
                    // carries selectedChannelFocusRequester. So the first row, when selected,
                    // holds all three.
                    ChannelRow(
                        channel = ch,
                        clockTickMillis = clockTickMillis,
                        now = nowNext[ch.id],
                        isSelected = isChannelSelected,
                        isFavorite = favorites.contains(ch.id),
                        altBackground = index % 2 == 1,
                        isCursor = gridFocused && focusMode == EpgGridFocusMode.ChannelList && ch.id == selectedChannelId,
                        onClick = remember(onChannelSelect, ch) { EpgGridChannelSelectAction(onChannelSelect, ch) },
                        onToggleFavorite = remember(onChannelFavoriteToggle, ch) { EpgGridChannelFavoriteToggleAction(onChannelFavoriteToggle, ch) },
                        onMoveLeft = onMoveLeftFromChannels,
                        onMoveRight = remember(clockTickMillis, windowStartMillis, onEnterEpg, ch, index, channels, scope, channelListState, activeChannelFocusId, pendingChannelFocusId, onChannelFocused, selectedChannelId) { EpgGridEnterEpgAction(clockTickMillis, windowStartMillis, onEnterEpg, ch, index, channels, programFocusTargets, programFocusRequesters, scope, channelListState, onChannelFocused, activeChannelFocusId, pendingChannelFocusId, channelFocusRequesters, firstChannelFocusRequester, selectedChannelId, selectedChannelFocusRequester) },
                        onMoveUp = remember(activeChannelFocusId, selectedChannelId, channels, pendingChannelFocusId, onChannelFocused, scope, channelListState, onMoveUpFromTopOfChannels) { EpgGridMoveChannelFocusUp(selectedChannelId, channels, onMoveUpFromTopOfChannels, activeChannelFocusId, onChannelFocused, scope, pendingChannelFocusId, channelListState, channelFocusRequesters, firstChannelFocusRequester, selectedChannelFocusRequester) },
                        onMoveDown = remember(activeChannelFocusId, selectedChannelId, channels, pendingChannelFocusId, onChannelFocused, scope, channelListState, onMoveUpFromTopOfChannels) { EpgGridMoveChannelFocusDown(selectedChannelId, channels, onMoveUpFromTopOfChannels, activeChannelFocusId, onChannelFocused, scope, pendingChannelFocusId, channelListState, channelFocusRequesters, firstChannelFocusRequester, selectedChannelFocusRequester) },
                        onPageUp = remember(activeChannelFocusId, selectedChannelId, channels, pendingChannelFocusId, onChannelFocused, scope, channelListState, onMoveUpFromTopOfChannels) { MoveChannelFocusUp(selectedChannelId, channels, onMoveUpFromTopOfChannels, activeChannelFocusId, onChannelFocused, scope, pendingChannelFocusId, channelListState, channelFocusRequesters, firstChannelFocusRequester, selectedChannelFocusRequester) },
                        onPageDown = remember(activeChannelFocusId, selectedChannelId, channels, pendingChannelFocusId, onChannelFocused, scope, channelListState, onMoveUpFromTopOfChannels) { MoveChannelFocusDown(selectedChannelId, channels, onMoveUpFromTopOfChannels, activeChannelFocusId, onChannelFocused, scope, pendingChannelFocusId, channelListState, channelFocusRequesters, firstChannelFocusRequester, selectedChannelFocusRequester) },
                        onFocused = remember(pendingChannelFocusId, ch, activeChannelFocusId, onChannelFocused) { ChannelFocusCallback(ch, onChannelFocused, pendingChannelFocusId, activeChannelFocusId) },
                        rowHeight = rowHeight,
                        onLongPress = remember(onChannelLongPress, ch) { { onChannelLongPress(ch) } },
                        modifier = Modifier
                            .width(channelColumnWidth)
                            .background(LiveColors.panelDeep)
                            .focusRequester(channelFocusRequester)
                            .then(if (index == 0) Modifier.focusRequester(firstChannelFocusRequester) else Modifier)
                            .then(if (ch.id == selectedChannelId) Modifier.focusRequester(selectedChannelFocusRequester) else Modifier)
                    )
                    // Channel/EPG divider
                    Box(
                        Modifier
                            .width(1.dp)
                            .fillMaxHeight()
                            .background(LiveColors.divider)
                    )
                    // EPG row segment, scrolled horizontally with hScroll
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .horizontalScroll(hScroll),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Reading epgReady.value here subscribes this item to that state. While it
                        // is false, the strip is only an empty scrollable box.
                        if (epgReady.value) {
                            // The filtered programme list is recomputed only when the channel id,
                            // its now/next entry or the window start changes. Across other
                            // recompositions, such as clock ticks, the earlier result is reused.
                            val remembered = remember(ch.id, nowNext[ch.id], windowStartMillis) {
                                // Gets nowNext[ch.id], which is null for a channel with no guide
                                // entry, and passes it through with both window bounds.
                                programsInWindow(nowNext[ch.id], windowStartMillis, windowEndMillis)
                            }
                            // The programme strip accepts input only in Epg mode. Its cursor shows
                            // on the selected channel's row only in that mode, the reverse of the
                            // channel cell's cursor. rowIndex and the two shared maps let
                            // ProgramsRow store and read per-row focus targets. onMoveVertical and
                            // onMoveLeft reuse the same focus state as the channel-side handlers,
                            // so moving between channels and programmes stays consistent.
                            ProgramsRow(
                                channel = ch,
                                programs = remembered,
                                clockTickMillis = clockTickMillis,
                                windowStartMillis = windowStartMillis,
                                windowEndMillis = windowEndMillis,
                                totalWidth = totalWidth,
                                pxPerMin = pxPerMin,
                                altBackground = index % 2 == 1,
                                isCursor = ch.id == selectedChannelId && focusMode == EpgGridFocusMode.Epg,
                                interactive = focusMode == EpgGridFocusMode.Epg,
                                rowHeight = rowHeight,
                                onSelected = remember(onExitEpg, ch, onProgramSelect, channels, activeChannelFocusId, pendingChannelFocusId, onChannelFocused, scope, channelListState, selectedChannelId, index) { ProgramSelectCallback(onExitEpg, ch, onProgramSelect, index, channels, onChannelFocused, scope, activeChannelFocusId, pendingChannelFocusId, channelListState, channelFocusRequesters, firstChannelFocusRequester, selectedChannelId, selectedChannelFocusRequester) },
                                onFocused = remember(focusMode, onChannelFocused, ch) { EpgFocusCallback(focusMode, onChannelFocused, ch) },
                                onMoveVertical = remember(channels, scope, channelListState, activeChannelFocusId, pendingChannelFocusId, onChannelFocused, selectedChannelId, onExitEpg) { RequestRowFocusCallback(channels, onExitEpg, programFocusTargets, programFocusRequesters, scope, channelListState, onChannelFocused, activeChannelFocusId, pendingChannelFocusId, channelFocusRequesters, firstChannelFocusRequester, selectedChannelId, selectedChannelFocusRequester) },
                                onMoveLeft = remember(onExitEpg, ch, channels, activeChannelFocusId, pendingChannelFocusId, onChannelFocused, scope, channelListState, selectedChannelId, index) { ExitEpgCallback(onExitEpg, ch, index, channels, onChannelFocused, scope, activeChannelFocusId, pendingChannelFocusId, channelListState, channelFocusRequesters, firstChannelFocusRequester, selectedChannelId, selectedChannelFocusRequester) },
                                rowIndex = index,
                                focusRequesters = programFocusRequesters,
                                focusTargets = programFocusTargets
                            )
                        }
                    }
                }
    }
}
