package com.zenvaria.tv.ui.screens.player

import android.app.Activity
import android.content.pm.ActivityInfo
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Clock text of the player chrome, e.g. "21:05" for "HH:mm" or "9:05 PM" for "h:mm a". */
internal fun formatPlayerClockTime(timeMs: Long, format: String): String =
    SimpleDateFormat(format, Locale.getDefault()).format(Date(timeMs))

/** "m:ss", or "h:mm:ss" from an hour on. */
internal fun formatPlaybackTime(ms: Long): String {
    val total = ms / 1000
    val h = total / 3600
    val m = (total % 3600) / 60
    val sec = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
}

private enum class PlayerMenu { NONE, SOURCES, SUBTITLES, AUDIO }

/**
 * Full-screen playback of the stream the view model selects, through media3 ExoPlayer, with the
 * chrome (title, clock and "ends at", status) and the sources, subtitles and audio menus, and the
 * next-episode card at an episode's end. Progress is handed to the view model every second and on
 * each play/pause edge.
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
    val player = remember { ExoPlayer.Builder(context).build() }
    val position = remember { mutableLongStateOf(0L) }
    val duration = remember { mutableLongStateOf(0L) }
    val clock = remember { mutableStateOf("") }
    val endsAt = remember { mutableStateOf("") }
    val menu = remember { mutableStateOf(PlayerMenu.NONE) }
    val ended = remember { mutableStateOf(false) }

    // The picked audio track overrides media3's own choice for its track group.
    val selectAudio: (AudioTrackInfo) -> Unit = { track ->
        player.currentTracks.groups.getOrNull(track.groupIndex)?.let { group ->
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, track.trackIndex)).build()
        }
    }

    fun tick() {
        val dur = player.duration.takeIf { it != C.TIME_UNSET && it > 0 } ?: return
        val pos = player.currentPosition.coerceAtLeast(0L)
        position.longValue = pos
        duration.longValue = dur
        viewModel.saveProgress(((pos * 100) / dur).toInt(), player.isPlaying, dur, pos, player.playbackState)
    }

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) viewModel.onPlaybackReady()
                if (playbackState == Player.STATE_ENDED) {
                    ended.value = true
                    tick()
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) = tick()

            override fun onTracksChanged(tracks: Tracks) {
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
        val activity = context as? Activity
        val previousOrientation = activity?.requestedOrientation
        if (deviceType != DeviceType.TV) activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        val orientationRestore = activity?.let { PlayerOrientationRestore(previousOrientation, it) }
        val barsRestore = PlayerSystemBarsRestore(activity?.window, deviceType)
        onDispose {
            // Leaving the player stops playback: the last tick is a pause, saved at once (not throttled).
            player.pause()
            tick()
            player.removeListener(listener)
            player.release()
            orientationRestore?.dispose()
            barsRestore.dispose()
        }
    }

    // A new selection (or a subtitle picked) loads the stream at the saved position.
    LaunchedEffect(state.streamUrl, state.streamSelectionNonce, state.selectedSubtitle) {
        val url = state.streamUrl ?: return@LaunchedEffect
        val resumeAt = if (player.currentMediaItem != null) player.currentPosition else state.savedPosition
        val builder = MediaItem.Builder().setUri(url)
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
        player.setMediaItem(builder.build(), resumeAt.coerceAtLeast(0L))
        player.prepare()
        player.playWhenReady = true
    }
    LaunchedEffect(player) {
        while (true) {
            delay(1000)
            tick()
        }
    }
    LaunchedEffect(Unit) { PlayerClockUpdate(clock, "HH:mm", endsAt, duration, position) }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black).testTag("player_screen")) {
        AndroidView(factory = { PlayerView(it).apply { useController = false; this.player = player } }, modifier = Modifier.fillMaxSize())
        Column(modifier = Modifier.fillMaxWidth().padding(24.dp)) {
            Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                Text(state.title, color = Color.White)
                Text(if (endsAt.value.isNotEmpty()) "${clock.value}  Ends at ${endsAt.value}" else clock.value, color = Color.White)
            }
            if (duration.longValue > 0) {
                Text("${formatPlaybackTime(position.longValue)} / ${formatPlaybackTime(duration.longValue)}", color = Color.White, modifier = Modifier.testTag("player_position"))
            }
            state.statusMessage?.let { Text(it, color = Color.LightGray, modifier = Modifier.testTag("player_status")) }
            state.errorMessage?.let { Text(it, color = Color(0xFFFF8A80), modifier = Modifier.testTag("player_error")) }
            state.selectedStream?.let { Text(it.source.lineSequence().firstOrNull().orEmpty(), color = Color.LightGray) }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                MenuButton("Sources (${state.streams.size})", "player_sources_button") { menu.value = PlayerMenu.SOURCES }
                MenuButton("Subtitles (${state.subtitles.size})", "player_subtitles_button") { menu.value = PlayerMenu.SUBTITLES }
                MenuButton("Audio", "player_audio_button") { menu.value = PlayerMenu.AUDIO }
                MenuButton("Back", "player_back") { onBack() }
            }
        }
        when (menu.value) {
            PlayerMenu.SOURCES -> MenuList(state.streams.map { "${it.quality.ifBlank { "?" }}  ${it.source.replace('\n', ' ')}" }, "player_source_item") { i ->
                menu.value = PlayerMenu.NONE
                viewModel.selectStream(player.currentPosition, state.streams[i])
            }
            PlayerMenu.SUBTITLES -> MenuList(listOf("Off") + state.subtitles.map { "${it.lang} ${it.provider}" }, "player_subtitle_item") { i ->
                menu.value = PlayerMenu.NONE
                viewModel.selectSubtitle(state.subtitles.getOrNull(i - 1))
            }
            PlayerMenu.AUDIO -> MenuList(state.audioTracks.map { it.label }, "player_audio_item") { i ->
                menu.value = PlayerMenu.NONE
                AudioTrackClick(selectAudio, state.audioTracks[i])()
            }
            PlayerMenu.NONE -> Unit
        }
        val next = state.nextEpisode
        if (ended.value && next != null) {
            Column(
                modifier = Modifier.align(Alignment.BottomEnd).padding(32.dp).width(360.dp)
                    .background(Color(0xCC202020)).padding(16.dp).testTag("next_episode_card")
            ) {
                Text("Next: S${next.season}E${next.episode}", color = Color.White)
                Text(next.title, color = Color.White)
                if (next.overview.isNotBlank()) Text(next.overview, color = Color.LightGray)
                MenuButton("Play next", "next_episode_play") { onPlayNext(next) }
            }
        }
    }
}

@Composable
private fun MenuButton(label: String, tag: String, onClick: () -> Unit) {
    Text(label, color = Color.White, modifier = Modifier.testTag(tag).clickable(onClick = onClick).padding(8.dp))
}

@Composable
private fun MenuList(items: List<String>, tag: String, onPick: (Int) -> Unit) {
    LazyColumn(modifier = Modifier.fillMaxSize().background(Color(0xE0101010)).padding(48.dp)) {
        itemsIndexed(items) { i, label ->
            Text(label, color = Color.White, modifier = Modifier.fillMaxWidth().testTag(tag).clickable { onPick(i) }.padding(12.dp))
        }
    }
}
