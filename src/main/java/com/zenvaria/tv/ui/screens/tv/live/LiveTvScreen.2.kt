package com.zenvaria.tv.ui.screens.tv.live

import android.app.Activity
import android.content.ContextWrapper
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.exoplayer.ExoPlayer
import com.zenvaria.tv.data.model.IptvProgram
import com.zenvaria.tv.ui.components.SidebarItem
import com.zenvaria.tv.ui.components.topBarSelectedIndex
import com.zenvaria.tv.ui.screens.tv.TvViewModel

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
    // Close the groups sheet first so the channel list it covers can take focus.
    guideGroupsVisible.value = false
    // With no focused or playing channel, the remembered entry is left as it was, but the zone
    // still switches.
    channelId?.let {
        focusedChannelId.value = it
        rememberedChannelByCategory[selectedCategoryId.value] = it
    }
    focusZone.value = LiveTvFocusZone.CHANNEL_LIST
    // Bumping the counter fires even when the zone was already CHANNEL_LIST, so observers
    // re-scroll or re-focus on every call.
    focusSelectedChannelSignal.intValue += 1
    // FocusRequester.requestFocus throws if the requester is not attached yet. Failure is
    // swallowed so the state changes above still apply.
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
    focusZone.value = LiveTvFocusZone.EPG
    focusEpgSignal.intValue += 1
    runCatching { epgFocus.requestFocus() }
}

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
    // Prefers the playing channel over the focused one, the reverse of focusChannelList's default,
    // so focus lands on what was just on screen.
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
    // Promotes only from the mini player. A tap while already full screen falls to the else
    // branch, which keeps the channel and clears any catch-up program.
    if (channel.id == playingChannelId.value && !isFullScreen.value) {
        // Same channel already showing — promote to fullscreen
        playingCatchupProgram.value = null
        isFullScreen.value = true
        hudPokeSignal.value += 1
    } else {
        // Otherwise switch playback to this channel, remembering the previous one.
        if (channel.id != playingChannelId.value) {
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
    // previousChannelId is not updated on this path, unlike selectChannel.
    playingChannelId.value = channel.id
    playingCatchupProgram.value = program
    // Passes the channel explicitly so focus follows the program's channel, not a stale focused or
    // playing id.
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
    val obs = LifecycleEventObserver { _, ev ->
        when (ev) {
            Lifecycle.Event.ON_RESUME -> {
                // Resumes only if the mini player is still active. A stopped player stays stopped.
                if (playingChannelId.value != null && playerViewModel.state.value.isActive) {
                    exoPlayer.play()
                }
                val ui = currentUiState.value
                // 90_000 ms is 90 s. An EPG cached 2 minutes ago triggers a refresh, one cached 60
                // s ago does not. Empty or unconfigured guides are skipped.
                if (ui.isConfigured && ui.snapshot.channels.isNotEmpty() &&
                    viewModel.iptvRepository.cachedEpgAgeMs() > 90_000L
                ) {
                    viewModel.refresh(false, false, true)
                }
            }
            else -> Unit
        }
    }
    lifecycleOwner.lifecycle.addObserver(obs)
    // Removing the observer on dispose stops resume callbacks from reaching a player and state
    // that have left composition.
    onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
}

// Tapping the player expands it to full screen when something is playing.
private fun onStreamTap(
    currentStreamUrl: String?,
    playingChannelId: MutableState<String?>,
    isFullScreen: MutableState<Boolean>,
    hudPokeSignal: MutableState<Int>
) {
    // A stream URL alone is enough, so playback with no channel id can still go full screen.
    if (playingChannelId.value != null || currentStreamUrl != null) {
        isFullScreen.value = true
        hudPokeSignal.value++
    }
}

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
        // Back steps out one zone at a time: EPG, then the channel list, then the top bar or exit.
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

/**
 * Returns the Dp amount as a Float, not pixels.
 */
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
    // coerceIn clamps the index into the bar's range, e.g. 5 with maxTopBarIndex 3 gives 3.
    // maxTopBarIndex must be at least 0, or coerceIn throws.
    topBarFocusIndex.intValue = topBarSelectedIndex(
        SidebarItem.TV,
        hasProfile,
        frigateConfigured
    ).coerceIn(0, maxTopBarIndex)
    focusZone.value = LiveTvFocusZone.TOPBAR
}

private fun getFsProgressValue(fsProgress: androidx.compose.runtime.State<Float>): Float =
    fsProgress.value

private fun android.content.Context.findActivity(): Activity? {
    var ctx = this
    while (ctx !is Activity) {
        // Walks the ContextWrapper chain. Returns null when it reaches a context that is neither
        // an Activity nor a wrapper.
        ctx = (ctx as? ContextWrapper)?.baseContext ?: return null
    }
    return ctx as Activity
}
