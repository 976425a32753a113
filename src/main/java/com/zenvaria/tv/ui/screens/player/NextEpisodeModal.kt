/*
 * Shows a card in the bottom-right corner with the next episode's image, show title, episode code,
 * title and short overview, plus Play next and Close buttons built from DpadButton. Focus starts
 * on the button chosen by initialFocus, and Left/Right move between the two buttons through their
 * FocusRequesters. Play next forwards the media type, id, season, episode and
 * viewModel.currentImdbId to onPlayNext, and Close calls onDismiss. The overload with mask
 * integers wraps the composable in a lambda and runs it with the given Composer for
 * nextEpisodeModalRestart.
 */
package com.zenvaria.tv.ui.screens.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.util.Constants

/**
 * Offered at an episode's end: the next episode ([season]/[episode], its [title], [overview] and
 * still [posterUrl] over the show's [backdropUrl]) with "Play next" and "Close". [initialFocus] 0
 * focuses "Play next", 1 "Close". [onPlayNext] gets the show's type and TMDB id, the next season and
 * episode, and the IMDb id the player resolved.
 */
@Composable
fun NextEpisodeModal(
    mediaType: MediaType,
    initialFocus: Int,
    season: Int?,
    episode: Int?,
    title: String,
    overview: String,
    posterUrl: String?,
    backdropUrl: String?,
    showTitle: String,
    tmdbId: Long?,
    viewModel: PlayerViewModel,
    onDismiss: () -> Unit,
    onPlayNext: (MediaType, Long?, Int?, Int?, String?) -> Unit,
) {
    // Remembered so the same requesters survive recomposition; each button attaches to one and its
    // arrow callback focuses the other.
    val play = remember { FocusRequester() }
    val close = remember { FocusRequester() }
    // Runs once when the modal enters composition. Any value other than 1 focuses Play next, and a
    // failed request while a requester is still unattached is dropped by runCatching.
    LaunchedEffect(Unit) { runCatching { (if (initialFocus == 1) close else play).requestFocus() } }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomEnd) {
        Column(
            Modifier.padding(32.dp).width(420.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xE6181818))
                .testTag("next_episode_card")
        ) {
            // Prefers posterUrl, falls back to backdropUrl, and leaves the 160 dp area empty when
            // both are null. A relative path such as "/abc.jpg" becomes the image base URL plus
            // "w780/abc.jpg", while a path starting with "http" is used as it is.
            Box(Modifier.fillMaxWidth().height(160.dp)) {
                (posterUrl ?: backdropUrl)?.let { path ->
                    AsyncImage(
                        model = if (path.startsWith("http")) path else "${Constants.TMDB_IMAGE_BASE_URL}w780$path",
                        contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize()
                    )
                }
            }
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Up next · $showTitle", color = Color.LightGray, fontSize = 12.sp)
                // A missing season or episode prints as 0, e.g. season 2 with no episode gives
                // "S2E0 · title".
                Text("S${season ?: 0}E${episode ?: 0} · $title", color = Color.White, fontSize = 18.sp)
                // A blank overview adds no line at all, and a long one is cut to three lines.
                if (overview.isNotBlank()) Text(overview, color = Color.LightGray, maxLines = 3)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Box(Modifier.testTag("next_episode_play")) {
                        // Only Right acts here, moving focus to Close; Left, Up and Down hit empty
                        // callbacks and are swallowed, so focus cannot leave the card.
                        // currentImdbId is read when ENTER is pressed, not when the card is drawn.
                        DpadButton(Icons.Default.SkipNext, "Play next", play, 170.dp, 44.dp, {}, {}, { close.requestFocus() }, {}, {}) {
                            onPlayNext(mediaType, tmdbId, season, episode, viewModel.currentImdbId)
                        }
                    }
                    // Close mirrors Play next: Left returns to Play next, the other arrows are
                    // swallowed, and ENTER calls onDismiss.
                    DpadButton(Icons.Default.Close, "Close", close, 130.dp, 44.dp, {}, { play.requestFocus() }, {}, {}, {}, onDismiss)
                }
            }
        }
    }
}

/** The compiled call form of [NextEpisodeModal] that [nextEpisodeModalRestart] makes; the masks are Compose's bookkeeping. */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun NextEpisodeModal(
    mediaType: MediaType, initialFocus: Int, season: Int?, episode: Int?, title: String, overview: String,
    posterUrl: String?, backdropUrl: String?, showTitle: String, tmdbId: Long?, viewModel: PlayerViewModel,
    onDismiss: () -> Unit, onPlayNext: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    changed: Int, changed1: Int, default: Int, composer: Composer, force: Int,
): Any? {
    // Builds a lambda that calls the composable with the captured arguments, then invokes it with
    // composer and force and returns Unit.
    val content: @Composable () -> Unit = {
        NextEpisodeModal(
            mediaType, initialFocus, season, episode, title, overview, posterUrl, backdropUrl, showTitle, tmdbId,
            viewModel, onDismiss, onPlayNext,
        )
    }
    (content as Function2<Composer, Int, Any?>).invoke(composer, force)
    return Unit
}
