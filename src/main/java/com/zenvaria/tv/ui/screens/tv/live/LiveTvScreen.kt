package com.zenvaria.tv.ui.screens.tv.live

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.IntState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.zenvaria.tv.data.model.IptvProgram
import com.zenvaria.tv.ui.screens.tv.TvUiState

// Top-level helpers of the live TV screen: state readers and writers for the
// screen's delegated state, the full-screen disposable effect, and the
// channel-zapping and sidebar focus helpers.

private inline fun readUiState(state: State<TvUiState>): TvUiState = state.value
private inline fun readCurrentUiState(currentUiState: State<TvUiState>): TvUiState = currentUiState.value
private inline fun readGuideClockMillis(guideClockMillis: State<Long>): Long = guideClockMillis.value
private inline fun readSelectedCategoryId(selectedCategoryId: State<String>): String = selectedCategoryId.value
private inline fun writeSelectedCategoryId(selectedCategoryId: MutableState<String>, value: String) {
    selectedCategoryId.value = value
}
private inline fun readGuideGroupsVisible(guideGroupsVisible: State<Boolean>): Boolean = guideGroupsVisible.value
private inline fun writeGuideGroupsVisible(guideGroupsVisible: MutableState<Boolean>, value: Boolean) {
    guideGroupsVisible.value = value
}
private inline fun readMiniPlayerHeightPx(miniPlayerHeightPx: IntState): Int = miniPlayerHeightPx.intValue
private inline fun writeMiniPlayerHeightPx(miniPlayerHeightPx: MutableIntState, value: Int) {
    miniPlayerHeightPx.intValue = value
}
private inline fun readFavoriteSortMode(favoriteSortMode: State<FavoriteSortMode>): FavoriteSortMode = favoriteSortMode.value
private inline fun readSeededRecentSessionChannel(seededRecentSessionChannel: State<Boolean>): Boolean = seededRecentSessionChannel.value
private inline fun writeSeededRecentSessionChannel(seededRecentSessionChannel: MutableState<Boolean>, value: Boolean) {
    seededRecentSessionChannel.value = value
}
private inline fun readFocusZone(focusZone: State<LiveTvFocusZone>): LiveTvFocusZone = focusZone.value
private inline fun writeFocusZone(focusZone: MutableState<LiveTvFocusZone>, value: LiveTvFocusZone) {
    focusZone.value = value
}
private inline fun readTopBarFocusIndex(topBarFocusIndex: IntState): Int = topBarFocusIndex.intValue
private inline fun writeTopBarFocusIndex(topBarFocusIndex: MutableIntState, value: Int) {
    topBarFocusIndex.intValue = value
}
private inline fun readPlayingChannelId(playingChannelId: State<String?>): String? = playingChannelId.value
private inline fun writePlayingChannelId(playingChannelId: MutableState<String?>, value: String?) {
    playingChannelId.value = value
}
private inline fun readPreviousChannelId(previousChannelId: State<String?>): String? = previousChannelId.value
private inline fun writePreviousChannelId(previousChannelId: MutableState<String?>, value: String?) {
    previousChannelId.value = value
}
private inline fun readFocusedChannelId(focusedChannelId: State<String?>): String? = focusedChannelId.value
private inline fun writeFocusedChannelId(focusedChannelId: MutableState<String?>, value: String?) {
    focusedChannelId.value = value
}
private inline fun readPlayingCatchupProgram(playingCatchupProgram: State<IptvProgram?>): IptvProgram? = playingCatchupProgram.value
private inline fun writePlayingCatchupProgram(playingCatchupProgram: MutableState<IptvProgram?>, value: IptvProgram?) {
    playingCatchupProgram.value = value
}
private inline fun readSearchOpen(searchOpen: State<Boolean>): Boolean = searchOpen.value
private inline fun writeSearchOpen(searchOpen: MutableState<Boolean>, value: Boolean) {
    searchOpen.value = value
}
/**
 * Focus signals are counters that are only ever incremented. Each request yields a distinct value,
 * so a repeated request still triggers its observer.
 */
private inline fun readFocusSelectedChannelSignal(signal: IntState): Int = signal.intValue
private inline fun writeFocusSelectedChannelSignal(signal: MutableIntState, value: Int) {
    signal.intValue = value
}
private inline fun readFocusEpgSignal(signal: IntState): Int = signal.intValue
private inline fun writeFocusEpgSignal(signal: MutableIntState, value: Int) {
    signal.intValue = value
}
private inline fun readFocusSearchCategorySignal(signal: IntState): Int = signal.intValue
private inline fun writeFocusSearchCategorySignal(signal: MutableIntState, value: Int) {
    signal.intValue = value
}
private inline fun readFocusCategorySignal(signal: IntState): Int = signal.intValue
private inline fun writeFocusCategorySignal(signal: MutableIntState, value: Int) {
    signal.intValue = value
}
private inline fun readFocusActiveCategorySignal(signal: IntState): Int = signal.intValue
private inline fun writeFocusActiveCategorySignal(signal: MutableIntState, value: Int) {
    signal.intValue = value
}
private inline fun readIsFullScreen(isFullScreen: State<Boolean>): Boolean = isFullScreen.value
private inline fun writeIsFullScreen(isFullScreen: MutableState<Boolean>, value: Boolean) {
    isFullScreen.value = value
}
private inline fun readHudPokeSignal(signal: State<Int>): Int = signal.value
private inline fun writeHudPokeSignal(signal: MutableState<Int>, value: Int) {
    signal.value = value
}

internal fun DisposableEffectScope.createFullScreenEffect(
    isTouchDevice: Boolean,
    activity: Activity?,
    isFullScreen: MutableState<Boolean>
): DisposableEffectResult {
    // Only touch devices in full-screen change orientation and system bars. Otherwise a no-op
    // dispose is returned, because a disposable effect must always return a result.
    if (isTouchDevice && readIsFullScreen(isFullScreen)) {
        // The orientation is captured before it is overridden so that dispose can restore it. It
        // is null only when there is no activity, and then the restore is skipped anyway.
        val previousOrientation = activity?.requestedOrientation
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        val window = activity?.window
        if (window != null) {
            val controller = WindowInsetsControllerCompat(window, window.decorView)
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        }
        // Dispose restores the orientation and shows the bars on the same window captured above,
        // even if the activity's window has since changed.
        return onDispose {
            activity?.requestedOrientation = previousOrientation
                ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            if (window != null) {
                val controller = WindowInsetsControllerCompat(window, window.decorView)
                controller.show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }
    return onDispose { }
}

private fun zap(
    enrichedState: MutableState<EnrichedChannels>,
    rememberedChannelByCategory: MutableMap<String, String>,
    playingChannelId: MutableState<String?>,
    previousChannelId: MutableState<String?>,
    focusedChannelId: MutableState<String?>,
    selectedCategoryId: MutableState<String>,
    playingCatchupProgram: MutableState<IptvProgram?>,
    delta: Int
) {
    val channels = enrichedState.value.all
    if (channels.isEmpty()) return
    // If the playing channel is not in the list (or none is playing), indexOfFirst gives -1, which
    // is coerced to 0, so zapping counts from the first channel. Kotlin's % keeps the dividend's
    // sign, so the wrap adds size before a second modulo. With 5 channels, index 0 and delta -1:
    // (-1 % 5 + 5) % 5 = 4, the last channel.
    val currentIdx = channels.indexOfFirst { it.id == readPlayingChannelId(playingChannelId) }.coerceAtLeast(0)
    // Wraps around the channel list in both directions.
    val newIdx = ((currentIdx + delta) % channels.size + channels.size) % channels.size
    // The previous channel must be recorded before the playing id is overwritten, or it would
    // equal the new channel.
    writePreviousChannelId(previousChannelId, readPlayingChannelId(playingChannelId))
    writePlayingChannelId(playingChannelId, channels[newIdx].id)
    writeFocusedChannelId(focusedChannelId, channels[newIdx].id)
    rememberedChannelByCategory[readSelectedCategoryId(selectedCategoryId)] = channels[newIdx].id
    // Clearing the catch-up program makes the newly chosen channel play live.
    writePlayingCatchupProgram(playingCatchupProgram, null)
}

private fun returnToPreviousChannel(
    rememberedChannelByCategory: MutableMap<String, String>,
    previousChannelId: MutableState<String?>,
    enrichedState: MutableState<EnrichedChannels>,
    playingChannelId: MutableState<String?>,
    focusedChannelId: MutableState<String?>,
    selectedCategoryId: MutableState<String>,
    playingCatchupProgram: MutableState<IptvProgram?>,
    hudPokeSignal: MutableState<Int>
) {
    // Returns without changes when there is no previous channel, or when it is no longer in the
    // current list.
    val prev = readPreviousChannelId(previousChannelId) ?: return
    if (enrichedState.value.all.none { it.id == prev }) return
    // The playing and previous ids swap, so calling this again toggles back to the channel that
    // was just left.
    writePreviousChannelId(previousChannelId, readPlayingChannelId(playingChannelId))
    writePlayingChannelId(playingChannelId, prev)
    writeFocusedChannelId(focusedChannelId, prev)
    rememberedChannelByCategory[readSelectedCategoryId(selectedCategoryId)] = prev
    writePlayingCatchupProgram(playingCatchupProgram, null)
    // The signal is a counter, so each call produces a new value and observers react even to
    // repeated requests.
    writeHudPokeSignal(hudPokeSignal, readHudPokeSignal(hudPokeSignal) + 1)
}

private fun openSidebar(
    guideGroupsVisible: MutableState<Boolean>,
    focusZone: MutableState<LiveTvFocusZone>,
    focusActiveCategorySignal: MutableIntState,
    sidebarFocus: FocusRequester
) {
    // The sidebar is made visible and the zone is set before focus is requested, so the target
    // list is shown when focus arrives.
    writeGuideGroupsVisible(guideGroupsVisible, true)
    writeFocusZone(focusZone, LiveTvFocusZone.CATEGORY_LIST)
    writeFocusActiveCategorySignal(focusActiveCategorySignal, readFocusActiveCategorySignal(focusActiveCategorySignal) + 1)
    // requestFocus can throw when the requester is not attached to a composed node. The failure is
    // swallowed, and the bumped signal is left to move focus once the list is composed.
    runCatching { sidebarFocus.requestFocus() }
}

private fun focusPlaylistSearch(
    guideGroupsVisible: MutableState<Boolean>,
    focusZone: MutableState<LiveTvFocusZone>,
    focusSearchCategorySignal: MutableIntState,
    sidebarFocus: FocusRequester
) {
    writeGuideGroupsVisible(guideGroupsVisible, true)
    writeFocusZone(focusZone, LiveTvFocusZone.CATEGORY_LIST)
    writeFocusSearchCategorySignal(focusSearchCategorySignal, readFocusSearchCategorySignal(focusSearchCategorySignal) + 1)
    runCatching { sidebarFocus.requestFocus() }
}

private fun focusFirstCategory(
    guideGroupsVisible: MutableState<Boolean>,
    focusZone: MutableState<LiveTvFocusZone>,
    focusCategorySignal: MutableIntState,
    sidebarFocus: FocusRequester
) {
    writeGuideGroupsVisible(guideGroupsVisible, true)
    writeFocusZone(focusZone, LiveTvFocusZone.CATEGORY_LIST)
    writeFocusCategorySignal(focusCategorySignal, readFocusCategorySignal(focusCategorySignal) + 1)
    runCatching { sidebarFocus.requestFocus() }
}
