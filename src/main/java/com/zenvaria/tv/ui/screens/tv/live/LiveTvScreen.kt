/*
 * Draws the live TV screen and keeps its navigation and playback state. The screen composable
 * holds that state in remembered holders. It enriches the playlist off the main thread and builds
 * a category tree, a per-category channel list and search results from it. Effects pick the
 * startup channel, hand the stream to the player view model and refresh the guide on resume. The
 * private helpers take those holders as parameters and change them together, so zapping, back
 * navigation and channel selection keep playing, previous, focused and remembered channels in
 * step. Focus moves are requested by incrementing signal counters that child composables watch,
 * followed by a guarded requestFocus.
 */
package com.zenvaria.tv.ui.screens.tv.live

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import com.zenvaria.tv.ui.screens.tv.CategoryRailItemContent
import com.zenvaria.tv.ui.screens.tv.RemovePlayerListenerOnDispose
import com.zenvaria.tv.ui.screens.tv.TvScreenListener
import com.zenvaria.tv.util.DeviceType
import com.zenvaria.tv.util.LocalDeviceType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.IntState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.zenvaria.tv.data.model.IptvProgram
import com.zenvaria.tv.ui.screens.tv.TvUiState
import android.content.ContextWrapper
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.exoplayer.ExoPlayer
import com.zenvaria.tv.ui.components.SidebarItem
import com.zenvaria.tv.ui.components.topBarSelectedIndex
import com.zenvaria.tv.ui.screens.tv.TvViewModel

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

/**
 * Only a touch device in full screen changes the window. It saves the current requested
 * orientation, forces sensor landscape and hides the system bars, which a swipe shows again
 * briefly. The caller keys this effect on isFullScreen.value, so leaving full screen disposes the
 * active effect, and that disposal puts the orientation and the bars back.
 */
internal fun DisposableEffectScope.createFullScreenEffect(
    isTouchDevice: Boolean,
    activity: Activity?,
    isFullScreen: MutableState<Boolean>
): DisposableEffectResult {
    if (isTouchDevice && readIsFullScreen(isFullScreen)) {
        // Read before the orientation is forced so disposal can restore it; it is null only when
        // there is no activity.
        val previousOrientation = activity?.requestedOrientation
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        val window = activity?.window
        if (window != null) {
            val controller = WindowInsetsControllerCompat(window, window.decorView)
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        }
        // Runs when the key changes or the screen leaves composition, undoing both changes made
        // above.
        return onDispose {
            activity?.requestedOrientation = previousOrientation
                ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            if (window != null) {
                val controller = WindowInsetsControllerCompat(window, window.decorView)
                controller.show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }
    // An empty disposal keeps the return type uniform when nothing was changed.
    return onDispose { }
}

/**
 * Steps playback by delta through the whole enriched list, not only the selected category, and
 * makes the new channel the focused one and the remembered one for the current category. With an
 * empty list it does nothing.
 */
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
    // A missing or unknown playing id gives -1, which is raised to 0, so the step is counted from
    // the first channel.
    val currentIdx = channels.indexOfFirst { it.id == readPlayingChannelId(playingChannelId) }.coerceAtLeast(0)
    // Wraps around the channel list in both directions.
    val newIdx = ((currentIdx + delta) % channels.size + channels.size) % channels.size
    // The old channel is saved before it is overwritten, so the previous-channel action can return
    // to it.
    writePreviousChannelId(previousChannelId, readPlayingChannelId(playingChannelId))
    writePlayingChannelId(playingChannelId, channels[newIdx].id)
    writeFocusedChannelId(focusedChannelId, channels[newIdx].id)
    rememberedChannelByCategory[readSelectedCategoryId(selectedCategoryId)] = channels[newIdx].id
    // Clearing the catch-up programme makes the new channel play live.
    writePlayingCatchupProgram(playingCatchupProgram, null)
}

/**
 * Swaps the playing and previous channels, so calling it twice in a row returns to where it
 * started. It also pokes the HUD so the change is shown.
 */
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
    // With no previous channel there is nothing to return to.
    val prev = readPreviousChannelId(previousChannelId) ?: return
    // The check uses the full enriched list, so a previous id that is no longer listed, or a list
    // that is not enriched yet, leaves everything unchanged.
    if (enrichedState.value.all.none { it.id == prev }) return
    writePreviousChannelId(previousChannelId, readPlayingChannelId(playingChannelId))
    writePlayingChannelId(playingChannelId, prev)
    writeFocusedChannelId(focusedChannelId, prev)
    rememberedChannelByCategory[readSelectedCategoryId(selectedCategoryId)] = prev
    writePlayingCatchupProgram(playingCatchupProgram, null)
    // Consumers watch for a change in this counter, so only the increment matters, not the value.
    writeHudPokeSignal(hudPokeSignal, readHudPokeSignal(hudPokeSignal) + 1)
}

/**
 * Shows the category sidebar, marks it as the focus zone and bumps the signal that asks the
 * category column to focus its active category.
 */
private fun openSidebar(
    guideGroupsVisible: MutableState<Boolean>,
    focusZone: MutableState<LiveTvFocusZone>,
    focusActiveCategorySignal: MutableIntState,
    sidebarFocus: FocusRequester
) {
    writeGuideGroupsVisible(guideGroupsVisible, true)
    writeFocusZone(focusZone, LiveTvFocusZone.CATEGORY_LIST)
    writeFocusActiveCategorySignal(focusActiveCategorySignal, readFocusActiveCategorySignal(focusActiveCategorySignal) + 1)
    // requestFocus throws when the requester is not yet attached to a composed node, for example
    // in the same frame that makes the sidebar visible. runCatching turns that into a no-op and
    // leaves the signal to do the work.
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

/**
 * The default channelId is worked out at each call, preferring the focused channel over the
 * playing one. It hides the sidebar, makes the chosen channel focused and remembered for the
 * category, and switches the zone to the channel list. When both ids are null only the zone, the
 * signal and the focus request change.
 */
private fun focusChannelList(
    focusedChannelId: MutableState<String?>,
    playingChannelId: MutableState<String?>,
    guideGroupsVisible: MutableState<Boolean>,
    rememberedChannelByCategory: MutableMap<String, String>,
    selectedCategoryId: MutableState<String>,
    focusZone: MutableState<LiveTvFocusZone>,
    focusSelectedChannelSignal: MutableIntState,
    epgFocus: FocusRequester,
    channelId: String? = focusedChannelId.value ?: playingChannelId.value
) {
    guideGroupsVisible.value = false
    channelId?.let {
        focusedChannelId.value = it
        rememberedChannelByCategory[selectedCategoryId.value] = it
    }
    focusZone.value = LiveTvFocusZone.CHANNEL_LIST
    // EpgGrid receives this counter's value, and each increment asks it to move focus to the
    // highlighted channel.
    focusSelectedChannelSignal.intValue += 1
    runCatching { epgFocus.requestFocus() }
}

// Moves focus to the EPG for the given channel and remembers it
// as the focused channel of the current category.
private fun focusEpg(
    rememberedChannelByCategory: MutableMap<String, String>,
    focusedChannelId: MutableState<String?>,
    selectedCategoryId: MutableState<String>,
    focusZone: MutableState<LiveTvFocusZone>,
    focusEpgSignal: MutableIntState,
    epgFocus: FocusRequester,
    channelId: String
) {
    focusedChannelId.value = channelId
    rememberedChannelByCategory[selectedCategoryId.value] = channelId
    // The EPG zone is what makes the screen pass EpgGridFocusMode.Epg to the grid.
    focusZone.value = LiveTvFocusZone.EPG
    focusEpgSignal.intValue += 1
    runCatching { epgFocus.requestFocus() }
}

/**
 * Leaves full screen and returns to the channel list. The playing channel is placed ahead of the
 * focused one, the reverse of focusChannelList's default, so the list lands on what was on screen.
 * Clearing isFullScreen also disposes the full-screen window effect.
 */
private fun exitFullScreenPlayback(
    isFullScreen: MutableState<Boolean>,
    playingChannelId: MutableState<String?>,
    focusedChannelId: MutableState<String?>,
    guideGroupsVisible: MutableState<Boolean>,
    rememberedChannelByCategory: MutableMap<String, String>,
    selectedCategoryId: MutableState<String>,
    focusZone: MutableState<LiveTvFocusZone>,
    focusSelectedChannelSignal: MutableIntState,
    epgFocus: FocusRequester
) {
    isFullScreen.value = false
    focusChannelList(
        focusedChannelId, playingChannelId, guideGroupsVisible,
        rememberedChannelByCategory, selectedCategoryId, focusZone,
        focusSelectedChannelSignal, epgFocus,
        channelId = playingChannelId.value ?: focusedChannelId.value
    )
}

// Single-tap on a channel row:
//   - Different channel -> mini-preview that channel.
//   - Same channel already playing -> expand to full screen.
private fun selectChannel(
    rememberedChannelByCategory: MutableMap<String, String>,
    focusedChannelId: MutableState<String?>,
    selectedCategoryId: MutableState<String>,
    playingChannelId: MutableState<String?>,
    isFullScreen: MutableState<Boolean>,
    playingCatchupProgram: MutableState<IptvProgram?>,
    hudPokeSignal: MutableState<Int>,
    previousChannelId: MutableState<String?>,
    channel: EnrichedChannel
) {
    focusedChannelId.value = channel.id
    rememberedChannelByCategory[selectedCategoryId.value] = channel.id
    // The promotion only happens outside full screen. For a tap on the playing channel while
    // already full screen, the else branch runs: it sets the same id again and clears catch-up,
    // and previousChannelId stays unchanged.
    if (channel.id == playingChannelId.value && !isFullScreen.value) {
        // Same channel already showing — promote to fullscreen
        playingCatchupProgram.value = null
        isFullScreen.value = true
        hudPokeSignal.value += 1
    } else {
        // Otherwise switch playback to this channel, remembering the previous one.
        if (channel.id != playingChannelId.value) {
            // This guard stops a re-tap from making the previous channel equal to the current one,
            // which would turn the previous-channel action into a no-op.
            previousChannelId.value = playingChannelId.value
        }
        playingChannelId.value = channel.id
        playingCatchupProgram.value = null
    }
}

// Tap a past-program row in EPG (catch-up). Plays that program of the
// given channel in the mini player and returns focus to the channel list.
private fun playProgramInMini(
    rememberedChannelByCategory: MutableMap<String, String>,
    focusedChannelId: MutableState<String?>,
    selectedCategoryId: MutableState<String>,
    playingChannelId: MutableState<String?>,
    playingCatchupProgram: MutableState<IptvProgram?>,
    guideGroupsVisible: MutableState<Boolean>,
    focusZone: MutableState<LiveTvFocusZone>,
    focusSelectedChannelSignal: MutableIntState,
    epgFocus: FocusRequester,
    channel: EnrichedChannel,
    program: IptvProgram
) {
    focusedChannelId.value = channel.id
    rememberedChannelByCategory[selectedCategoryId.value] = channel.id
    playingChannelId.value = channel.id
    playingCatchupProgram.value = program
    focusChannelList(
        focusedChannelId, playingChannelId, guideGroupsVisible,
        rememberedChannelByCategory, selectedCategoryId, focusZone,
        focusSelectedChannelSignal, epgFocus,
        channelId = channel.id
    )
}

/**
 * Lifecycle: on resume, restart playback if a channel was playing in an
 * active mini player. Also re-pull EPG if cache is stale (>90s).
 */
private fun createLifecycleEffect(
    lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    playerViewModel: LiveTvPlayerViewModel,
    exoPlayer: ExoPlayer,
    viewModel: TvViewModel,
    playingChannelId: MutableState<String?>,
    currentUiState: State<TvUiState>,
    disposableEffectScope: androidx.compose.runtime.DisposableEffectScope
) = disposableEffectScope.run {
    // Only ON_RESUME is handled. The observer is created once per lifecycle owner and reads the UI
    // state through currentUiState, which rememberUpdatedState keeps current, so it sees the
    // latest state without being registered again.
    val obs = LifecycleEventObserver { _, ev ->
        when (ev) {
            Lifecycle.Event.ON_RESUME -> {
                // Playback resumes only when a channel id is set and the player view model reports
                // an active state.
                if (playingChannelId.value != null && playerViewModel.state.value.isActive) {
                    exoPlayer.play()
                }
                val ui = currentUiState.value
                // A refresh is requested only for a configured source with channels and a cached
                // guide older than 90_000 ms, which is 90 seconds.
                if (ui.isConfigured && ui.snapshot.channels.isNotEmpty() &&
                    viewModel.iptvRepository.cachedEpgAgeMs() > 90_000L
                ) {
                    viewModel.refresh(false, false, true)
                }
            }
            else -> Unit
        }
    }
    // Removed again on dispose; the caller keys the effect on lifecycleOwner, so a new owner gets
    // a fresh observer.
    lifecycleOwner.lifecycle.addObserver(obs)
    onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
}

// Tapping the player expands it to full screen when something is playing.
private fun onStreamTap(
    currentStreamUrl: String?,
    playingChannelId: MutableState<String?>,
    isFullScreen: MutableState<Boolean>,
    hudPokeSignal: MutableState<Int>
) {
    // Either a playing channel or a bare stream URL is enough, so a stream opened by URL alone can
    // also go full screen.
    if (playingChannelId.value != null || currentStreamUrl != null) {
        isFullScreen.value = true
        hudPokeSignal.value++
    }
}

/**
 * Handles Back once full screen and search have been dealt with, and the result depends on the
 * focus zone. From the EPG it returns to the channel list on the focused channel, or the playing
 * one when nothing is focused. Leaving the channel list depends on the device type, and leaving
 * the sidebar or the top bar calls onBack.
 */
private fun onBackPressed(
    isTouchDevice: Boolean,
    onBack: () -> Unit,
    hasProfile: Boolean,
    frigateConfigured: Boolean,
    maxTopBarIndex: Int,
    focusZone: MutableState<LiveTvFocusZone>,
    focusedChannelId: MutableState<String?>,
    playingChannelId: MutableState<String?>,
    guideGroupsVisible: MutableState<Boolean>,
    rememberedChannelByCategory: MutableMap<String, String>,
    selectedCategoryId: MutableState<String>,
    focusSelectedChannelSignal: MutableIntState,
    epgFocus: FocusRequester,
    topBarFocusIndex: MutableIntState
) {
    // On touch devices, Back from the guide exits Live TV entirely
    // instead of moving into the top-bar focus chrome. The D-pad path
    // moves focus to the top bar.
    when (focusZone.value) {
        LiveTvFocusZone.EPG -> {
            focusChannelList(
                focusedChannelId, playingChannelId, guideGroupsVisible,
                rememberedChannelByCategory, selectedCategoryId, focusZone,
                focusSelectedChannelSignal, epgFocus,
                channelId = focusedChannelId.value ?: playingChannelId.value
            )
        }
        LiveTvFocusZone.CHANNEL_LIST -> {
            if (isTouchDevice) {
                onBack()
            } else {
                resetTopBarFocus(
                    hasProfile, frigateConfigured, maxTopBarIndex,
                    guideGroupsVisible, topBarFocusIndex, focusZone
                )
            }
        }
        LiveTvFocusZone.CATEGORY_LIST -> onBack()
        LiveTvFocusZone.TOPBAR -> onBack()
    }
}

// Records the focused channel and remembers it for the current category.
private fun onChannelTapped(
    rememberedChannelByCategory: MutableMap<String, String>,
    focusedChannelId: MutableState<String?>,
    selectedCategoryId: MutableState<String>,
    channel: EnrichedChannel
) {
    focusedChannelId.value = channel.id
    rememberedChannelByCategory[selectedCategoryId.value] = channel.id
}

private fun getEpgStartOffsetDp(epgStartOffset: androidx.compose.runtime.State<Dp>): Float =
    epgStartOffset.value.value

private fun onChannelTappedAlt(
    rememberedChannelByCategory: MutableMap<String, String>,
    focusedChannelId: MutableState<String?>,
    selectedCategoryId: MutableState<String>,
    channel: EnrichedChannel
) {
    focusedChannelId.value = channel.id
    rememberedChannelByCategory[selectedCategoryId.value] = channel.id
}

/**
 * Moves the focus zone to the top bar on the TV item's index. With the caller's bound of
 * SidebarItem.entries.size - 1, an index of 7 and a bound of 5 gives 5.
 */
private fun resetTopBarFocus(
    hasProfile: Boolean,
    frigateConfigured: Boolean,
    maxTopBarIndex: Int,
    guideGroupsVisible: MutableState<Boolean>,
    topBarFocusIndex: MutableIntState,
    focusZone: MutableState<LiveTvFocusZone>
) {
    // Hide the groups sheet before jumping back to the top bar.
    guideGroupsVisible.value = false
    topBarFocusIndex.intValue = topBarSelectedIndex(
        SidebarItem.TV,
        hasProfile,
        frigateConfigured
    ).coerceIn(0, maxTopBarIndex)
    focusZone.value = LiveTvFocusZone.TOPBAR
}

private fun getFsProgressValue(fsProgress: androidx.compose.runtime.State<Float>): Float =
    fsProgress.value

/**
 * Walks down the ContextWrapper chain until it reaches an Activity. It returns null as soon as a
 * context is neither an Activity nor a wrapper.
 */
private fun android.content.Context.findActivity(): Activity? {
    var ctx = this
    while (ctx !is Activity) {
        ctx = (ctx as? ContextWrapper)?.baseContext ?: return null
    }
    return ctx as Activity
}

// Picks which live TV channel to start on, using the explicit choice,
// the favourites, and the last session channel.

private fun chooseStartupChannelId(
    filteredChannels: List<EnrichedChannel>,
    explicitInitialChannelId: String?,
    sessionLastChannelId: String,
    hasOpenedBefore: Boolean,
    favoriteChannelIds: List<String>,
    isFullyEnriched: Boolean
): String? {
    // Priority 1: an explicit channel wins only when it is present in the filtered list.
    if (explicitInitialChannelId != null && filteredChannels.any { it.id == explicitInitialChannelId }) {
        return explicitInitialChannelId
    }

    // The explicit channel may not be in the filtered list until enrichment
    // finishes. Return null to suppress the fallback and wait for the list
    // to update.
    if (explicitInitialChannelId != null && !isFullyEnriched) {
        // A null result tells the caller to pick nothing yet. The caller runs again when the list
        // or the loading flag changes, and then the explicit channel may be found.
        return null
    }

    // Priority 2: the first favourite that is present in the filtered list.
    favoriteChannelIds.firstOrNull { favoriteId ->
        filteredChannels.any { it.id == favoriteId }
    }?.let { return it }

    // Favourites exist but none is in the list yet — wait for enrichment
    // to finish before choosing a fallback.
    if (favoriteChannelIds.isNotEmpty() && !isFullyEnriched) {
        return null
    }

    // Priority 3: Restore last-watched channel for this profile.
    if (hasOpenedBefore) {
        // A blank session id never matches, so a first-time profile, or one with no saved channel,
        // falls through to the last resort.
        val sessionMatch = sessionLastChannelId.isNotBlank() &&
            filteredChannels.any { it.id == sessionLastChannelId }
        if (sessionMatch) return sessionLastChannelId

        // Last-watched exists but isn't in the fully-enriched list yet —
        // wait for the list to settle before choosing a fallback.
        if (sessionLastChannelId.isNotBlank() && !isFullyEnriched) return null
    }

    // Last resort: first channel in the list.
    return filteredChannels.first().id
}

/**
 * Live TV: category sidebar, channel list with now/next, the focused channel's guide and the mini
 * player; a tap previews a channel in the mini player, a second tap on it goes full screen.
 */
@Composable
fun LiveTvScreen(
    viewModel: TvViewModel,
    playerViewModel: LiveTvPlayerViewModel,
    initialChannelId: String?,
    initialStreamUrl: String?,
    onBack: () -> Unit
) {
    // Kept as a State rather than a delegate so that the tree builders and the lifecycle effect
    // can take the holder itself.
    val uiState = viewModel.uiState.collectAsState()
    // Lets the long-lived lifecycle observer read the newest UI state without being recreated.
    val currentUiState = rememberUpdatedState(uiState.value)
    val session by viewModel.session.collectAsState()
    val context = LocalContext.current
    // Keyed on context, so the Activity is looked up again only when the context changes.
    val activity = remember(context) { context.findActivity() }
    // Only phones count as touch devices; every other device type uses the D-pad paths.
    val isTouchDevice = LocalDeviceType.current == DeviceType.PHONE
    val lifecycleOwner = LocalLifecycleOwner.current
    val exoPlayer = playerViewModel.exoPlayer
    // Category ids used in this file are "all", "fav", "recent" and ids of the form "group:"
    // followed by a group name.
    val selectedCategoryId = remember { mutableStateOf("all") }
    val guideGroupsVisible = remember { mutableStateOf(true) }
    val focusZone = remember { mutableStateOf(LiveTvFocusZone.CHANNEL_LIST) }
    val topBarFocusIndex = remember { mutableIntStateOf(0) }
    val playingChannelId = remember { mutableStateOf<String?>(null) }
    val previousChannelId = remember { mutableStateOf<String?>(null) }
    val focusedChannelId = remember { mutableStateOf<String?>(null) }
    val playingCatchupProgram = remember { mutableStateOf<IptvProgram?>(null) }
    val isFullScreen = remember { mutableStateOf(false) }
    // The signal holders here are counters: every consumer reacts to a change, never to a
    // particular value.
    val hudPokeSignal = remember { mutableStateOf(0) }
    val focusSelectedChannelSignal = remember { mutableIntStateOf(0) }
    val focusEpgSignal = remember { mutableIntStateOf(0) }
    val focusActiveCategorySignal = remember { mutableIntStateOf(0) }
    val epgFocus = remember { FocusRequester() }
    val sidebarFocus = remember { FocusRequester() }
    val firstCategoryFocus = remember { FocusRequester() }
    val headerFocus = remember { FocusRequester() }
    val channelMenu = remember { mutableStateOf<EnrichedChannel?>(null) }
    // Maps a category id to the last channel chosen or focused in it, and every selection and
    // focus helper writes to it.
    val rememberedChannelByCategory = remember { mutableStateMapOf<String, String>() }
    // Recently played ids with the most recent first; the play effect below rebuilds it and caps
    // it at 30 entries.
    val recents = remember { mutableStateOf(LinkedHashSet<String>()) }
    val searchQuery = remember { mutableStateOf("") }
    val expandedAll = remember { mutableStateOf(true) }
    val showGuideGrid = remember { mutableStateOf(false) }
    val groupMenuIndex = remember { mutableIntStateOf(-1) }
    val manageGroups = remember { mutableStateOf(false) }
    val expandedCountry = remember { mutableStateOf<String?>(null) }
    val favoriteSortMode = remember { mutableStateOf(FavoriteSortMode.DateAdded) }
    val enrichedState = remember { mutableStateOf(EnrichedChannels()) }
    val clock = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Ticks the guide clock every 30 seconds for as long as the screen is composed; leaving
    // composition cancels the loop.
    LaunchedEffect(Unit) { while (true) { delay(30_000); clock.longValue = System.currentTimeMillis() } }

    val state = uiState.value
    LaunchedEffect(state.snapshot.channels) {
        // Enrichment runs on Dispatchers.Default. When the channel list changes, the effect
        // restarts and cancels any enrichment that is still running, so an old result cannot
        // overwrite a newer one.
        enrichedState.value = EnrichedChannels(withContext(Dispatchers.Default) { enrichedChannels(state.snapshot.channels) })
    }
    val favIds = state.snapshot.favoriteChannels
    val favSet = remember(favIds) { favIds.toSet() }
    // Until the whole list is enriched, the opening category's channels are painted on their own.
    val isFullyEnriched = enrichedState.value.all.isNotEmpty()
    val enriched = enrichedState.value.all.ifEmpty {
        // Until then, a list built only for the opening category is used, remembered per snapshot
        // channel list.
        remember(state.snapshot.channels) { initialCategoryChannels(state.snapshot.channels, favSet, recents, selectedCategoryId) }
    }
    // Keyed on the list object, so the switch from the opening list to the full one also switches
    // from the opening index to the full index.
    val index = remember(enriched) { if (isFullyEnriched) enrichedCategoryIndex(enriched) else initialCategoryIndex(enriched) }
    val newGroupSet = remember(state.snapshot.newGroups) { state.snapshot.newGroups.toSet() }
    val tree = remember(enriched, favSet, recents.value, state.snapshot.hiddenGroups, state.snapshot.groupOrder) {
        if (!isFullyEnriched) initialCategoryTree(enriched, favSet, recents, newGroupSet, emptySet(), index, uiState)
        else categoryTree(enriched, favSet, recents, newGroupSet, emptySet(), index, uiState)
    }
    // Recomputed when the category, the list, the favourites, the recents or the favourite sort
    // mode changes.
    val categoryChannels = remember(selectedCategoryId.value, enriched, favIds, recents.value, favoriteSortMode.value) {
        val listed = channelsForCategory(selectedCategoryId.value, enriched, index, favIds, recents.value).let { list ->
            if (selectedCategoryId.value != "fav") list
            else when (favoriteSortMode.value) {
                FavoriteSortMode.DateAdded -> list
                FavoriteSortMode.Alphabetical -> list.sortedBy { it.name.lowercase() }
                FavoriteSortMode.ByNumber -> list.sortedBy { it.number }
                // Channels are ordered by their position in recents, and channels never played get
                // Int.MAX_VALUE so they go last in their existing order. With recents [b, a] and
                // favourites [a, c, b], the result is [b, a, c].
                FavoriteSortMode.RecentlyUsed -> list.sortedBy { ch -> recents.value.indexOf(ch.id).let { if (it < 0) Int.MAX_VALUE else it } }
            }
        }
        // Favourites come first in every other list; the sort is stable, so each part keeps its order.
        if (selectedCategoryId.value == "fav" || selectedCategoryId.value == "recent") listed else listed.sortedBy { it.id !in favSet }
    }
    val searchResults = remember { mutableStateOf(emptyList<EnrichedChannel>()) }
    val searchFieldFocus = remember { FocusRequester() }
    val firstResultFocus = remember { FocusRequester() }
    LaunchedEffect(searchQuery.value, enriched) {
        val q = searchQuery.value.trim().lowercase()
        // A query that is blank after trimming clears the results straight away; other queries are
        // matched in lowercase on Dispatchers.Default, and a newer query cancels an older search.
        searchResults.value = if (q.isEmpty()) emptyList() else withContext(Dispatchers.Default) { searchChannels(enriched, q) }
    }

    // Startup channel: explicit > favourite > last session > first.
    LaunchedEffect(enriched, favIds, session, state.isLoading) {
        // Only fills an empty slot: once a channel is playing, later list or favourite changes
        // never replace it.
        if (playingChannelId.value == null && enriched.isNotEmpty()) {
            chooseStartupChannelId(
                enriched, initialChannelId?.takeIf { it.isNotBlank() }, session.lastChannelId,
                session.hasOpenedBefore, favIds, !state.isLoading && isFullyEnriched
            )?.let { playingChannelId.value = it; focusedChannelId.value = it }
        }
    }
    // Looked up in the current index. Before full enrichment, a channel outside the opening
    // category resolves to null and the initial stream URL is used instead.
    val playing = playingChannelId.value?.let { index.byId[it] }
    val currentStreamUrl = playing?.streamUrl ?: initialStreamUrl?.takeIf { it.isNotBlank() }
    LaunchedEffect(playing?.id, currentStreamUrl) {
        if (currentStreamUrl == null) return@LaunchedEffect
        // A URL with no channel behind it is played with empty id, name and title.
        playerViewModel.play(playing?.id.orEmpty(), currentStreamUrl, playing?.name.orEmpty(), state.snapshot.nowNext[playing?.id]?.now?.title.orEmpty())
        if (playing != null) {
            // Moves the channel to the front and keeps at most 29 others, 30 in all. With recents
            // [a, b, c], playing b gives [b, a, c].
            recents.value = LinkedHashSet(listOf(playing.id) + recents.value.filter { it != playing.id }.take(29))
            viewModel.rememberSession(playing.id, playing.group)
        }
    }
    LaunchedEffect(categoryChannels) {
        // Guide prefetch is limited to the first 200 channels of the category and also gets the
        // playing channel's id.
        if (categoryChannels.isNotEmpty()) viewModel.prefetchCategoryEpg(categoryChannels.take(200).map { it.id }, playingChannelId.value)
    }
    val isPlayerReleased = remember { mutableStateOf(false) }
    val streamUrlState = rememberUpdatedState(currentStreamUrl)
    // Keyed on the URL, so every new stream gets a fresh counter starting at 0. Because the
    // listener effect below is keyed on this holder object, a new URL also registers a new
    // listener.
    val retryCount = remember(currentStreamUrl) { mutableIntStateOf(0) }
    val miniView = remember { mutableStateOf<PlayerView?>(null) }
    val fullView = remember { mutableStateOf<PlayerView?>(null) }
    DisposableEffect(exoPlayer, retryCount) {
        val listener = TvScreenListener(exoPlayer, isPlayerReleased, streamUrlState, retryCount, miniView, fullView)
        exoPlayer.addListener(listener)
        RemovePlayerListenerOnDispose(exoPlayer, listener)
    }
    // Keyed on isFullScreen.value, so each toggle disposes the old window setup and applies the
    // new one.
    DisposableEffect(isTouchDevice, isFullScreen.value) { createFullScreenEffect(isTouchDevice, activity, isFullScreen) }
    DisposableEffect(lifecycleOwner) {
        // The effect scope is passed in as this, so the helper's onDispose belongs to this
        // DisposableEffect.
        createLifecycleEffect(lifecycleOwner, playerViewModel, exoPlayer, viewModel, playingChannelId, currentUiState, this)
    }
    val exitFullScreen = {
        exitFullScreenPlayback(
            isFullScreen, playingChannelId, focusedChannelId, guideGroupsVisible, rememberedChannelByCategory,
            selectedCategoryId, focusZone, focusSelectedChannelSignal, epgFocus
        )
    }
    // Back first leaves full screen, then clears a non-empty search, and only then falls through
    // to the zone-based handling. The two profile flags are passed as false.
    BackHandler {
        when {
            isFullScreen.value -> exitFullScreen()
            searchQuery.value.isNotEmpty() -> searchQuery.value = ""
            else -> onBackPressed(
                isTouchDevice, onBack, false, false, SidebarItem.entries.size - 1, focusZone, focusedChannelId,
                playingChannelId, guideGroupsVisible, rememberedChannelByCategory, selectedCategoryId,
                focusSelectedChannelSignal, epgFocus, topBarFocusIndex
            )
        }
    }
    val zapBy = { delta: Int ->
        zap(enrichedState, rememberedChannelByCategory, playingChannelId, previousChannelId, focusedChannelId, selectedCategoryId, playingCatchupProgram, delta)
    }
    val onChannelClick = { ch: EnrichedChannel ->
        selectChannel(rememberedChannelByCategory, focusedChannelId, selectedCategoryId, playingChannelId, isFullScreen, playingCatchupProgram, hudPokeSignal, previousChannelId, ch)
    }
    val playerSurface: @Composable (Modifier, MutableState<PlayerView?>) -> Unit = { modifier, holder ->
        AndroidView(factory = { PlayerView(it).apply { useController = false; player = exoPlayer; holder.value = this } }, modifier = modifier)
    }

    // The D-pad starts on the playing channel once the channels are listed.
    LaunchedEffect(categoryChannels.isNotEmpty()) {
        if (!isTouchDevice && categoryChannels.isNotEmpty()) focusSelectedChannelSignal.intValue += 1
    }
    // Unlike focusChannelList, this only switches the zone and bumps the signal; it leaves the
    // sidebar visible and requests no focus.
    val backToChannels = {
        focusZone.value = LiveTvFocusZone.CHANNEL_LIST
        focusSelectedChannelSignal.intValue += 1
    }
    val channelList: @Composable (Modifier) -> Unit = { modifier ->
        if (searchQuery.value.isBlank()) {
            EpgGrid(
                categoryChannels, state.snapshot.nowNext, favSet, focusedChannelId.value ?: playingChannelId.value,
                focusZone.value == LiveTvFocusZone.CHANNEL_LIST || focusZone.value == LiveTvFocusZone.EPG,
                if (focusZone.value == LiveTvFocusZone.EPG) EpgGridFocusMode.Epg else EpgGridFocusMode.ChannelList,
                showGuideGrid.value, clock.longValue, focusSelectedChannelSignal.intValue,
                onChannelSelect = { ch, _ -> onChannelClick(ch) },
                onChannelFavoriteToggle = viewModel::toggleFavoriteChannel,
                onChannelLongPress = { channelMenu.value = it },
                onChannelFocused = { onChannelTapped(rememberedChannelByCategory, focusedChannelId, selectedCategoryId, it) },
                onMoveLeftFromChannels = { if (!isTouchDevice) openSidebar(guideGroupsVisible, focusZone, focusActiveCategorySignal, sidebarFocus) },
                onMoveUpFromTopOfChannels = {
                    focusZone.value = LiveTvFocusZone.TOPBAR
                    runCatching { headerFocus.requestFocus() }
                },
                onEnterEpg = { ch ->
                    if (showGuideGrid.value) focusEpg(rememberedChannelByCategory, focusedChannelId, selectedCategoryId, focusZone, focusEpgSignal, epgFocus, ch.id)
                },
                onExitEpg = { ch ->
                    focusZone.value = LiveTvFocusZone.CHANNEL_LIST
                    ch?.let { onChannelTapped(rememberedChannelByCategory, focusedChannelId, selectedCategoryId, it) }
                },
                // The guide names no catch-up address, so a programme opens its channel live.
                onProgramSelect = { ch, _ -> if (ch.id != playingChannelId.value) onChannelClick(ch) },
                modifier = modifier
            )
        } else LazyColumn(modifier) {
            val results = searchResults.value
            // Results are keyed by channel id, so rows keep their identity when the result list
            // changes.
            items(results.size, key = SearchItemKeyLookup({ it.id }, results), contentType = SearchItemContentTypeLookup({ "result" }, results)) {
                SearchResultItem(this, it, results, firstResultFocus, onChannelClick, searchResults, searchFieldFocus)
            }
            if (results.isEmpty()) item { Text("No matching channels", color = LiveColors.fgMute, modifier = Modifier.padding(16.dp)) }
        }
    }
    val miniPlayer: @Composable () -> Unit = {
        if (currentStreamUrl != null) {
            // The mini player is drawn only when there is a stream URL and keeps a 16:9 box.
            Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(LiveColors.panelDeep)) {
                playerSurface(Modifier.fillMaxSize(), miniView)
                Text(
                    playing?.let { "▶ ${it.name}" } ?: "▶ Live", color = LiveColors.fg,
                    modifier = Modifier.padding(8.dp).background(LiveColors.panel.copy(alpha = 0.7f))
                        .clickable { onStreamTap(currentStreamUrl, playingChannelId, isFullScreen, hudPokeSignal) }
                )
            }
        }
    }

    Box(Modifier.fillMaxSize().background(LiveColors.bg)) {
        when {
            // Full screen is drawn over every other state, but only while a stream URL exists;
            // without one the normal layout is shown even if the flag is set.
            isFullScreen.value && currentStreamUrl != null -> Box(Modifier.fillMaxSize()) {
                playerSurface(Modifier.fillMaxSize(), fullView)
                PlayerControls(
                    playing, state.snapshot.nowNext[playing?.id],
                    listOf(
                        "Channel down" to { zapBy(-1) },
                        "Channel up" to { zapBy(1) },
                        "Previous channel" to {
                            returnToPreviousChannel(rememberedChannelByCategory, previousChannelId, enrichedState, playingChannelId, focusedChannelId, selectedCategoryId, playingCatchupProgram, hudPokeSignal)
                        },
                        "Exit full screen" to { exitFullScreen() }
                    )
                )
            }
            // Nothing is drawn until the configuration has loaded, so the not-set-up message never
            // flashes on start.
            !state.configLoaded -> Unit
            !state.isConfigured -> CenterMessage("Live TV is not set up", "Add an M3U playlist or a Stalker portal in Settings.")
            state.snapshot.channels.isEmpty() && state.isLoading ->
                CenterMessage("Loading channels…", listOfNotNull(state.loadingMessage, "${state.loadingPercent}%").joinToString(" "))
            state.snapshot.channels.isEmpty() && state.error != null ->
                CenterMessage("Could not load channels", state.error, "Retry" to { viewModel.refresh(true, true, true) })
            state.snapshot.channels.isEmpty() ->
                CenterMessage("No channels", "The playlist has no channels.", "Retry" to { viewModel.refresh(true, true, true) })
            else -> Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(12.dp)) {
                    Text("Live TV", color = LiveColors.fg, fontSize = 22.sp, modifier = Modifier.padding(end = 24.dp))
                    Text(
                        if (showGuideGrid.value) "Channel list" else "Guide grid", color = LiveColors.accent, fontSize = 16.sp,
                        modifier = Modifier.focusRequester(headerFocus)
                            .onPreviewKeyEvent {
                                when {
                                    // Enter is consumed on both key-down and key-up but toggles
                                    // only on key-up, so one press flips the view once.
                                    isEnter(it) -> { if (it.type == KeyEventType.KeyUp) showGuideGrid.value = !showGuideGrid.value; true }
                                    // Down from the header hands focus back to the channel list on
                                    // its highlighted channel.
                                    it.type == KeyEventType.KeyDown && it.key == Key.DirectionDown -> { backToChannels(); true }
                                    else -> false
                                }
                            }
                            .focusable()
                            .clickable { showGuideGrid.value = !showGuideGrid.value }.padding(end = 24.dp, top = 6.dp)
                    )
                    Text(
                        if (manageGroups.value) "Done" else "Manage groups", color = LiveColors.accent, fontSize = 16.sp,
                        modifier = Modifier.clickable { manageGroups.value = !manageGroups.value }.padding(end = 24.dp, top = 6.dp)
                    )
                    Box(Modifier.weight(1f).background(LiveColors.panel).padding(8.dp)) {
                        if (searchQuery.value.isEmpty()) Text("Search channels by number or name", color = LiveColors.fgMute)
                        BasicTextField(
                            searchQuery.value, { searchQuery.value = it }, Modifier.fillMaxWidth().focusRequester(searchFieldFocus),
                            textStyle = TextStyle(color = LiveColors.fg, fontSize = 16.sp), singleLine = true,
                            cursorBrush = SolidColor(LiveColors.accent)
                        )
                    }
                }
                if (isTouchDevice) {
                    // Touch: category pills above the player and the list.
                    val pills = (tree.top + tree.top.first().children + tree.countries).map { TouchCategoryRailItem(it.id, listOfNotNull(it.flagEmoji, it.label).joinToString(" "), it.count) }
                    LazyRow(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(
                            pills.size, contentType = TouchCategoryRailItemContentType({ "pill" }, pills),
                            itemContent = TouchCategoryRailItemContent(pills, selectedCategoryId.value) { selectedCategoryId.value = it; searchQuery.value = "" }
                        )
                    }
                    miniPlayer()
                    channelList(Modifier.weight(1f).fillMaxWidth())
                } else Row(Modifier.fillMaxSize()) {
                    if (guideGroupsVisible.value) {
                        CategoryColumn(
                            tree, selectedCategoryId.value, expandedAll, expandedCountry, favoriteSortMode.value,
                            { favoriteSortMode.value = FavoriteSortMode.entries[(favoriteSortMode.value.ordinal + 1) % FavoriteSortMode.entries.size] },
                            { selectedCategoryId.value = it; searchQuery.value = "" },
                            if (!manageGroups.value) null else (state.snapshot.groupOrder + state.snapshot.groups.keys).distinct().let { groups ->
                                GroupRail(
                                    groups,
                                    CategoryRailItemContent(
                                        groups, false, -1, state.snapshot.favoriteGroups.toSet(), groupMenuIndex.intValue,
                                        { selectedCategoryId.value = "group:" + groups[it] }, { groupMenuIndex.intValue = it }, { groupMenuIndex.intValue = -1 },
                                        viewModel::toggleFavoriteGroup, viewModel::toggleHiddenGroup,
                                        { viewModel.moveGroup(it, -1) }, { viewModel.moveGroup(it, null) }, { viewModel.moveGroup(it, 1) }
                                    )
                                )
                            },
                            sidebarFocus, firstCategoryFocus, focusActiveCategorySignal.intValue,
                            {
                                // Called with no channel id, so the default applies: the focused
                                // channel, or the playing one.
                                focusChannelList(
                                    focusedChannelId, playingChannelId, guideGroupsVisible, rememberedChannelByCategory,
                                    selectedCategoryId, focusZone, focusSelectedChannelSignal, epgFocus
                                )
                            },
                            Modifier.width(280.dp).fillMaxHeight()
                        )
                    }
                    channelList(Modifier.weight(1f).fillMaxHeight())
                    Column(Modifier.width(400.dp).fillMaxHeight()) {
                        miniPlayer()
                        // The guide panel follows the focused channel, or the playing channel when
                        // nothing is focused.
                        val guideChannel = (focusedChannelId.value ?: playingChannelId.value)?.let { index.byId[it] }
                        GuidePanel(guideChannel, state.snapshot.nowNext[guideChannel?.id], clock.longValue, Modifier.fillMaxWidth().weight(1f))
                    }
                }
            }
        }
        // Drawn last in the root Box so the menu sits over every state. Dismissing it bumps the
        // channel signal so focus goes back to the list.
        channelMenu.value?.let { ch ->
            ChannelMenu(
                ch, ch.id in favSet, { onChannelClick(ch) }, { viewModel.toggleFavoriteChannel(ch.id) },
                { channelMenu.value = null; focusSelectedChannelSignal.intValue += 1 }
            )
        }
    }
}
