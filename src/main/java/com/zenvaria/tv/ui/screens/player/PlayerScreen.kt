/*
 * Runs a full-screen media3 ExoPlayer for the stream URL in the view model's state, with a Compose
 * chrome drawn over a PlayerView whose own controller is off. Player callbacks and a one-second
 * loop both go through tick, which hands position, percent and play state to
 * viewModel.saveProgress. A state change in URL, nonce or subtitle reloads the media item at the
 * right position. The Sources, Subtitles and Audio buttons set panel, which opens the selector
 * modal; every way of closing it clears panel and launches a delayed refocus of the matching
 * button. When playback ends and a next episode exists, NextEpisodeModal is shown until dismissed
 * or a new item loads.
 */
package com.zenvaria.tv.ui.screens.player

import android.app.Activity
import android.content.pm.ActivityInfo
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.zenvaria.tv.util.DeviceType
import com.zenvaria.tv.util.LocalDeviceType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Clock text of the player chrome, e.g. "21:05" for "HH:mm" or "9:05 PM" for "h:mm a". */
internal fun formatPlayerClockTime(timeMs: Long, format: String): String =
    SimpleDateFormat(format, Locale.getDefault()).format(Date(timeMs))

/** "m:ss", or "h:mm:ss" from an hour on. */
internal fun formatPlaybackTime(ms: Long): String {
    // Whole seconds, e.g. 3 725 000 ms gives 3725 s, so h = 1, m = 2, sec = 5 and the result is
    // "1:02:05"; 65 000 ms gives "1:05".
    val total = ms / 1000
    val h = total / 3600
    val m = (total % 3600) / 60
    val sec = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
}

/**
 * Full-screen playback of the stream the view model selects, through media3 ExoPlayer, with the
 * chrome (title, clock and "ends at", status), its Sources, Subtitles and Audio buttons opening the
 * track modal on their column, and the next-episode modal at an episode's end. On TV the keys move
 * between the buttons; closing the modal gives focus back to the button it came from. Progress is
 * handed to the view model every second and on each play/pause edge.
 */
@Composable
fun PlayerScreen(
    viewModel: PlayerViewModel,
    onBack: () -> Unit,
    onPlayNext: (NextEpisodeInfo) -> Unit = {},
) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val deviceType = LocalDeviceType.current
    // Created once per composition and released in the DisposableEffect below, which is keyed on
    // this same instance.
    val player = remember { ExoPlayer.Builder(context).build() }
    val position = remember { mutableLongStateOf(0L) }
    val duration = remember { mutableLongStateOf(0L) }
    val clock = remember { mutableStateOf("") }
    val endsAt = remember { mutableStateOf("") }
    // Null means no selector is open; otherwise it holds the PANEL_ constant of the column that
    // opened it, which onDismiss reads to pick the button that gets focus back.
    val panel = remember { mutableStateOf<Int?>(null) }
    // Set when the player reaches STATE_ENDED and cleared whenever a new media item is loaded;
    // nextDismissed is reset at the same point, so a dismissed next-episode card can return for
    // the next item.
    val ended = remember { mutableStateOf(false) }
    val nextDismissed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val containerFocus = remember { FocusRequester() }
    // Tracks whether the bare container, rather than a button, holds focus; the key handler only
    // redirects keys in that case.
    val containerFocused = remember { mutableStateOf(false) }
    val sourceButton = remember { FocusRequester() }
    val subtitleButton = remember { FocusRequester() }
    val audioButton = remember { FocusRequester() }
    val backButton = remember { FocusRequester() }
    // Clears panel first so the modal leaves composition, then runs the refocus on the screen's
    // scope. The refocus helpers wait before requesting focus, giving the button time to attach
    // again.
    fun closePanel(refocus: suspend CoroutineScope.() -> Unit) {
        panel.value = null
        scope.launch(block = refocus)
    }

    // The picked audio track overrides media3's own choice for its track group.
    val selectAudio: (AudioTrackInfo) -> Unit = { track ->
        player.currentTracks.groups.getOrNull(track.groupIndex)?.let { group ->
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, track.trackIndex)).build()
        }
    }

    // Skips when the duration is unknown (TIME_UNSET) or not positive, which also keeps the
    // percentage from dividing by zero.
    fun tick() {
        val dur = player.duration.takeIf { it != C.TIME_UNSET && it > 0 } ?: return
        val pos = player.currentPosition.coerceAtLeast(0L)
        position.longValue = pos
        duration.longValue = dur
        // Percent is computed in Long before narrowing, e.g. position 1 800 000 of duration 3 600
        // 000 gives 50.
        viewModel.saveProgress(((pos * 100) / dur).toInt(), player.isPlaying, dur, pos, player.playbackState)
    }

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Only READY and ENDED are acted on; other states such as buffering do nothing
                // here.
                if (playbackState == Player.STATE_READY) viewModel.onPlaybackReady()
                if (playbackState == Player.STATE_ENDED) {
                    ended.value = true
                    // The final tick stores the end position while isPlaying is already false.
                    tick()
                }
            }

            // Saves on each play/pause edge instead of waiting for the one-second loop.
            override fun onIsPlayingChanged(isPlaying: Boolean) = tick()

            override fun onTracksChanged(tracks: Tracks) {
                // g is the index among all track groups, not only audio ones, so it matches the
                // index selectAudio looks up in currentTracks.groups. A track's label falls back
                // to its language, then to a one-based name, e.g. t = 0 gives "Track 1".
                val audio = tracks.groups.withIndex().filter { it.value.type == C.TRACK_TYPE_AUDIO }.flatMap { (g, group) ->
                    (0 until group.length).map { t ->
                        val f = group.getTrackFormat(t)
                        AudioTrackInfo(g, t, f.language, f.label ?: f.language ?: "Track ${t + 1}", group.isTrackSelected(t))
                    }
                }
                viewModel.onAudioTracks(audio)
            }
        }
        player.addListener(listener)
        // When the context is not an Activity, orientation is left alone and the system bars
        // helper gets a null window.
        val activity = context as? Activity
        val previousOrientation = activity?.requestedOrientation
        // Phones and tablets are forced to sensor landscape; the orientation from before is kept
        // for the restore object.
        if (deviceType != DeviceType.TV) activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        val orientationRestore = activity?.let { PlayerOrientationRestore(previousOrientation, it) }
        val barsRestore = PlayerSystemBarsRestore(activity?.window, deviceType)
        onDispose {
            // Leaving the player stops playback: the last tick is a pause, saved at once (not throttled).
            player.pause()
            // Must run before release, while the player still reports its position and duration.
            tick()
            // The listener is removed before release so no callback reaches the view model from a
            // released player.
            player.removeListener(listener)
            player.release()
            orientationRestore?.dispose()
            barsRestore.dispose()
        }
    }

    // A new selection (or a subtitle picked) loads the stream at the saved position.
    LaunchedEffect(state.streamUrl, state.streamSelectionNonce, state.selectedSubtitle) {
        // Without a URL nothing is loaded and the player keeps whatever it had.
        val url = state.streamUrl ?: return@LaunchedEffect
        // A source or subtitle switch keeps the current position; the first load, with no media
        // item yet, uses the saved position, e.g. savedPosition 600 000 starts at ten minutes.
        val resumeAt = if (player.currentMediaItem != null) player.currentPosition else state.savedPosition
        val builder = MediaItem.Builder().setUri(url)
        // The subtitle is attached to the media item as a side-loaded track marked default; a URL
        // ending in ".vtt", in any case, is WebVTT, and anything else is treated as SubRip.
        state.selectedSubtitle?.let { sub ->
            val mime = if (sub.url.endsWith(".vtt", true)) MimeTypes.TEXT_VTT else MimeTypes.APPLICATION_SUBRIP
            builder.setSubtitleConfigurations(
                listOf(
                    MediaItem.SubtitleConfiguration.Builder(Uri.parse(sub.url)).setMimeType(mime)
                        .setLanguage(sub.lang).setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()
                )
            )
        }
        ended.value = false
        nextDismissed.value = false
        // A negative position is raised to 0 before seeking.
        player.setMediaItem(builder.build(), resumeAt.coerceAtLeast(0L))
        player.prepare()
        player.playWhenReady = true
    }
    LaunchedEffect(player) {
        while (true) {
            // The loop is cancelled when the player leaves composition, so ticking stops with it.
            delay(1000)
            tick()
        }
    }
    LaunchedEffect(Unit) { updatePlayerClock(clock, "HH:mm", endsAt, duration, position) }
    // Puts focus on the container at start so the first key press reaches its handler.
    LaunchedEffect(Unit) { focusPlayerContainer(containerFocus) }
    // A source that can't play sends the remote to the Sources button.
    if (state.errorMessage != null && state.streams.isNotEmpty()) LaunchedEffect(state.errorMessage, focusSourceButtonOnError(sourceButton))

    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black).testTag("player_screen")
            .focusRequester(containerFocus)
            .onFocusChanged { containerFocused.value = it.isFocused }
            .onKeyEvent { event ->
                // BACK leaves the player from wherever the focus is (the modals answer theirs first).
                if (event.key == Key.Back) {
                    // BACK is consumed on both key-down and key-up, but onBack runs only on
                    // key-down, so one press leaves once.
                    if (event.type == KeyEventType.KeyDown) onBack()
                    return@onKeyEvent true
                }
                // The first key on the bare picture brings the remote to the buttons.
                if (!containerFocused.value || event.type != KeyEventType.KeyDown) return@onKeyEvent false
                // The key is consumed only if the Sources button actually took focus; otherwise it
                // passes on.
                runCatching { sourceButton.requestFocus() }.isSuccess
            }
            .focusable()
    ) {
        AndroidView(factory = { PlayerView(it).apply { useController = false; this.player = player } }, modifier = Modifier.fillMaxSize())
        Column(modifier = Modifier.fillMaxWidth().padding(24.dp)) {
            Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                Text(state.title, color = Color.White)
                // "Ends at" shows only once updatePlayerClock has filled endsAt; until then only
                // the clock is shown.
                Text(if (endsAt.value.isNotEmpty()) "${clock.value}  Ends at ${endsAt.value}" else clock.value, color = Color.White)
            }
            // Hidden until tick has seen a known, positive duration.
            if (duration.longValue > 0) {
                Text("${formatPlaybackTime(position.longValue)} / ${formatPlaybackTime(duration.longValue)}", color = Color.White, modifier = Modifier.testTag("player_position"))
            }
            state.statusMessage?.let { Text(it, color = Color.LightGray, modifier = Modifier.testTag("player_status")) }
            state.errorMessage?.let { Text(it, color = Color(0xFFFF8A80), modifier = Modifier.testTag("player_error")) }
            // Only the first line of the source text is shown, and an empty source shows an empty
            // line.
            state.selectedStream?.let { Text(it.source.lineSequence().firstOrNull().orEmpty(), color = Color.LightGray) }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), modifier = Modifier.padding(top = 8.dp)) {
                // The buttons chain left to right as Sources, Subtitles, Audio, Back; Left on
                // Sources and Right on Back do nothing, and Up and Down are swallowed on every
                // button.
                DpadButton(Icons.Default.VideoLibrary, "Sources (${state.streams.size})", sourceButton, 190.dp, 48.dp, {}, {}, { subtitleButton.requestFocus() }, {}, {}) { panel.value = PANEL_SOURCES }
                DpadButton(Icons.Default.Subtitles, "Subtitles (${state.subtitles.size})", subtitleButton, 190.dp, 48.dp, {}, { sourceButton.requestFocus() }, { audioButton.requestFocus() }, {}, {}) { panel.value = PANEL_LANGUAGES }
                DpadButton(Icons.Default.Audiotrack, "Audio", audioButton, 130.dp, 48.dp, {}, { subtitleButton.requestFocus() }, { backButton.requestFocus() }, {}, {}) { panel.value = PANEL_AUDIO }
                DpadButton(Icons.Default.Close, "Back", backButton, 120.dp, 48.dp, {}, { audioButton.requestFocus() }, {}, {}, {}, onBack)
            }
        }
        // The selected stream's index in the list is passed, or viewModel.currentStreamIndex when
        // indexOf returns -1.
        panel.value?.let { opened ->
            SubtitleSelectorModal(
                state.subtitles, state.selectedSubtitle, state.audioTracks, state.streams.indexOf(state.selectedStream).takeIf { it >= 0 } ?: viewModel.currentStreamIndex,
                opened, 8, state.streams, 200, 64, 16, state.selectedStream?.source.orEmpty(),
                onSelectSubtitle = { subtitle ->
                    closePanel { if (subtitle != null) focusSubtitleButtonAfterPick(subtitleButton) else focusSubtitleButtonAfterSubtitlesOff(subtitleButton) }
                    viewModel.selectSubtitle(subtitle)
                },
                onSelectAudio = { track ->
                    closePanel(focusAudioButtonAfterPick(audioButton))
                    selectAudio(track)
                },
                onSelectSource = { stream ->
                    closePanel { focusSourceButtonAfterPick(sourceButton) }
                    viewModel.selectStream(player.currentPosition, stream)
                },
                onDismiss = {
                    closePanel {
                        // Picks the button to refocus from the panel that was open; any panel
                        // other than Sources or Audio goes back to Subtitles.
                        when (opened) {
                            PANEL_SOURCES -> focusSourceButtonOnDismiss(sourceButton)
                            PANEL_AUDIO -> focusAudioButtonOnDismiss(audioButton)
                            else -> focusSubtitleButtonOnDismiss(subtitleButton)
                        }
                    }
                },
            )
        }
        val next = state.nextEpisode
        // The card needs all three conditions: playback ended, a next episode is known, and the
        // card has not been dismissed since the last load.
        if (ended.value && next != null && !nextDismissed.value) {
            // Focus starts on Play next. The modal's own arguments are ignored in onPlayNext and
            // the state's NextEpisodeInfo is passed instead; dismissing hides the card and sends
            // focus back to the container.
            NextEpisodeModal(
                viewModel.currentMediaType, 0, next.season, next.episode, next.title, next.overview, next.stillPath,
                viewModel.currentBackdrop, viewModel.currentTitle, viewModel.currentMediaId.toLong(), viewModel,
                onDismiss = {
                    nextDismissed.value = true
                    scope.launch { focusPlayerContainer(containerFocus) }
                },
                onPlayNext = { _, _, _, _, _ -> onPlayNext(next) },
            )
        }
    }
}
