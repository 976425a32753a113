/*
 * Plays one live camera stream full screen through a Media3 ExoPlayer shown in a PlayerView, with
 * the camera name in the top-left corner and Back handed to the caller. The player is built,
 * prepared and started when the screen is composed. It is released when the screen leaves
 * composition or the URL changes.
 */
package com.zenvaria.tv.ui.screens.cameras

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text

/** Plays a camera's live stream full screen, its name in a corner; Back leaves. */
@Composable
fun CameraPlayerScreen(streamUrl: String, cameraName: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // Keyed on streamUrl, so a new URL builds and starts a new player, while recomposition with
    // the same URL keeps the running one.
    val player = remember(streamUrl) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(streamUrl))
            prepare()
            playWhenReady = true
        }
    }
    // Keyed on the same player instance, so replacing the player releases the old one first, and
    // leaving the screen releases the current one.
    DisposableEffect(player) { onDispose { player.release() } }
    BackHandler(onBack = onBack)
    Box(Modifier.fillMaxSize().background(Color.Black).testTag("camera_player")) {
        AndroidView(
            factory = { PlayerView(it).apply { useController = false; this.player = player } },
            modifier = Modifier.fillMaxSize(),
        )
        Text(cameraName, color = Color.White, fontSize = 20.sp, modifier = Modifier.align(Alignment.TopStart).padding(32.dp))
    }
}
