/*
 * Shows one movie or series: a backdrop faded into the background, then a single LazyColumn of
 * header, buttons, facts and, depending on the data, seasons, episode actions, episodes, cast,
 * reviews, similar titles and collection. Data comes from DetailsViewModel, loaded when the type
 * or id changes. Each rail card reports focus through LocalDetailsFocusReport, which records the
 * focused section and each rail's last index so highlighting and season selection can follow them.
 * The source picker and the person modal draw over the content. Back closes them in order before
 * leaving, and focus returns to the list when they close. Choosing a stream asks the view model to
 * select it and then passes a player route to onPlay.
 */
package com.zenvaria.tv.ui.screens.details

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.model.StreamSource
import com.zenvaria.tv.ui.components.PersonModal
import com.zenvaria.tv.ui.components.StreamPicker
import com.zenvaria.tv.navigation.Screen
import com.zenvaria.tv.ui.focus.xadarrDpadFocusGroup
import com.zenvaria.tv.ui.theme.TextPrimary
import com.zenvaria.tv.ui.theme.TextSecondary

/**
 * A title's details: backdrop, logo or title, facts, overview, the play/sources/watchlist/trailer
 * buttons, where to stream it, its ids; for a series the seasons, episodes and the focused episode's
 * watched toggle; then cast (opening the person modal), reviews, similar titles and the collection.
 */
@Composable
fun DetailsScreen(
    mediaType: MediaType,
    mediaId: Int,
    initialSeason: Int?,
    initialEpisode: Int?,
    onBack: () -> Unit,
    onOpenDetails: (MediaType, Int) -> Unit,
    onPlay: (String) -> Unit = {},
    viewModel: DetailsViewModel = hiltViewModel(),
) {
    // Keyed on type and id only, so a change of initialSeason or initialEpisode alone does not
    // reload.
    LaunchedEffect(mediaType, mediaId) { viewModel.loadDetails(mediaType, mediaId, initialSeason, initialEpisode) }
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    var showSources by remember { mutableStateOf(false) }
    var selectedStream by remember { mutableStateOf<StreamSource?>(null) }
    // This is true while the person is still loading too, so the modal opens at once with its
    // loading state.
    val personOpen = state.person != null || state.isPersonLoading
    // section is the area that last took focus. railIndex holds the last focused index for each
    // rail, so that index is kept when focus leaves the rail.
    var section by remember { mutableStateOf(FocusSection.BUTTONS) }
    val railIndex = remember { mutableStateMapOf<FocusSection, Int>() }
    val contentFocus = remember { FocusRequester() }
    // Every rail card calls this through the composition local. An episode gaining focus also
    // tells the view model, which changes focusedEpisodeIndex and therefore the episode actions
    // row.
    val reportFocus: (FocusSection, Int) -> Unit = { focused, index ->
        section = focused
        railIndex[focused] = index
        if (focused == FocusSection.EPISODES) viewModel.focusEpisode(index)
    }

    BackHandler {
        // The person modal closes first, then the source picker; only when neither is open does
        // Back leave the screen.
        when {
            personOpen -> viewModel.closePerson()
            showSources -> showSources = false
            else -> onBack()
        }
    }
    // The content takes focus once the title shows and again when the source picker or the person closes.
    LaunchedEffect(state.item != null, showSources, personOpen) {
        // requestFocus throws while the list's requester is not attached, and runCatching drops
        // that case.
        if (state.item != null && !showSources && !personOpen) runCatching { contentFocus.requestFocus() }
    }
    LaunchedEffect(state.toastMessage) {
        // Clearing the toast sets the message back to null, which reruns this effect and returns
        // early. This lets the same text show again later.
        val message = state.toastMessage ?: return@LaunchedEffect
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        viewModel.clearToast()
    }

    // The background colour is the same one the backdrop gradients fade into.
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF0B0B0B)).testTag("details_screen")) {
        val item = state.item
        if (item == null) {
            Text(
                if (state.isLoading) "Loading…" else state.error ?: "Not found",
                color = TextSecondary, fontSize = 20.sp, modifier = Modifier.padding(48.dp),
            )
        } else {
            // The backdrop lies behind the list at a fixed 420 dp height. The two gradients darken
            // its left side and fade its bottom into the background, and a title without a
            // backdrop shows none.
            item.backdrop?.let {
                AsyncImage(model = it, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().height(420.dp))
                Box(
                    Modifier.fillMaxWidth().height(420.dp)
                        .background(Brush.horizontalGradient(listOf(Color(0xFF0B0B0B), Color(0xCC0B0B0B), Color.Transparent)))
                        .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xFF0B0B0B)))),
                )
            }
            // start is the left inset shared by the header, the buttons and the rails. outer is
            // the extra offset of the whole rail, kept at zero here.
            val start = 48.dp
            val outer = 0.dp
            // The provider wraps the whole list, so every rail's reportsFocus reaches reportFocus.
            // The list holds contentFocus, which the effect above targets.
            CompositionLocalProvider(LocalDetailsFocusReport provides reportFocus) { LazyColumn(modifier = Modifier.fillMaxSize().focusRequester(contentFocus).xadarrDpadFocusGroup(), contentPadding = androidx.compose.foundation.layout.PaddingValues(vertical = 32.dp)) {
                item(key = "header") {
                    Column(modifier = Modifier.padding(start = start, end = start)) {
                        if (state.logoUrl != null) {
                            AsyncImage(model = state.logoUrl, contentDescription = item.title, modifier = Modifier.width(360.dp).height(120.dp))
                        }
                        Text(item.title, color = TextPrimary, fontSize = 36.sp)
                        Text(
                            listOf(item.year, item.duration, item.tmdbRating.takeIf { it.isNotBlank() }?.let { "★ $it" }.orEmpty())
                                .filter { it.isNotBlank() }.joinToString("  ·  "),
                            color = TextSecondary, fontSize = 16.sp,
                        )
                        Text(item.overview, color = TextPrimary, fontSize = 16.sp, maxLines = 4, modifier = Modifier.padding(top = 12.dp).width(760.dp))
                    }
                }
                item(key = "spacer1", content = DetailsScreenLambdas.smallSpacer)
                item(key = "buttons") {
                    Row(
                        modifier = Modifier.padding(start = start, top = 12.dp).onFocusChanged { if (it.hasFocus) section = FocusSection.BUTTONS },
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Play and Sources both only open the stream picker; playback starts from
                        // the picker's selection.
                        DetailsButton(state.playLabel ?: "Play") { showSources = true }
                        DetailsButton("Sources") { showSources = true }
                        DetailsButton(if (state.isInWatchlist) "Remove from Watchlist" else "Add to Watchlist") { viewModel.toggleWatchlist() }
                        state.trailerKey?.let { key ->
                            DetailsButton("Trailer") {
                                runCatching {
                                    // Opens the trailer's YouTube watch page with ACTION_VIEW in a
                                    // new task. runCatching drops the exception thrown when no app
                                    // can handle it.
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$key")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                                }
                            }
                        }
                    }
                }
                item(key = "facts") {
                    Column(modifier = Modifier.padding(start = start, top = 12.dp)) {
                        state.resumePositionMs?.takeIf { it > 0 }?.let {
                            // Integer division gives whole minutes, so 150000 ms reads "Resume at
                            // 2 min" and 30000 ms reads "Resume at 0 min". A null or zero position
                            // shows nothing.
                            Text("Resume at ${it / 60_000} min", color = TextSecondary, fontSize = 14.sp)
                        }
                        if (state.streamingServices.isNotEmpty()) {
                            // For example, two services with region "US" read "Available on: A, B
                            // (US)". Without a region code the parenthesis is left out.
                            Text(
                                "Available on: " + state.streamingServices.joinToString(", ") { it.name } +
                                    state.streamingRegionCode?.let { " ($it)" }.orEmpty(),
                                color = TextSecondary, fontSize = 14.sp,
                            )
                        }
                        // Only the ids that exist are listed, and the line is skipped when there
                        // are none.
                        val ids = listOfNotNull(state.imdbId?.let { "IMDb $it" }, state.tvdbId?.let { "TVDB $it" })
                        if (ids.isNotEmpty()) Text(ids.joinToString("  ·  "), color = TextSecondary, fontSize = 14.sp)
                    }
                }
                // Seasons show only for TV with at least one season. Before any season card takes
                // focus, the stored index falls back to currentSeason - 1, the current season's
                // card.
                if (mediaType == MediaType.TV && state.totalSeasons > 0) {
                    item(key = "seasons") {
                        DetailsSeasonRowItem(
                            state.totalSeasons, state.currentSeason, state.episodes, state.seasonProgress, section,
                            railIndex[FocusSection.SEASONS] ?: (state.currentSeason - 1), start, outer, viewModel::selectSeason,
                        ).invoke(this)
                    }
                }
                if (state.episodes.isNotEmpty()) {
                    item(key = "episode_actions") {
                        // getOrNull hides the actions row when the focused index is outside the
                        // loaded episodes.
                        val episode = state.episodes.getOrNull(state.focusedEpisodeIndex)
                        if (episode != null) {
                            Row(modifier = Modifier.padding(start = start, top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                Text("S${episode.seasonNumber}E${episode.episodeNumber}", color = TextPrimary, fontSize = 16.sp, modifier = Modifier.padding(top = 10.dp))
                                DetailsButton(if (episode.isWatched) "Mark Unwatched" else "Mark Watched") {
                                    viewModel.markEpisodeWatched(episode.seasonNumber, episode.episodeNumber, !episode.isWatched)
                                }
                                // The season counts as watched only when every loaded episode is,
                                // and the button flips all of them to the opposite value.
                                val seasonWatched = state.episodes.all { it.isWatched }
                                DetailsButton(if (seasonWatched) "Mark Season Unwatched" else "Mark Season Watched") {
                                    viewModel.markSeasonWatched(!seasonWatched)
                                }
                            }
                        }
                    }
                    item(key = "episodes") {
                        // The episode rail's index comes from the view model's focusedEpisodeIndex
                        // rather than railIndex.
                        DetailsEpisodeRowItem(
                            state.episodes, state.focusedEpisodeIndex, section, configuration, start, outer, state.spoilerBlur,
                            viewModel::focusEpisode,
                        ).invoke(this)
                    }
                }
                if (state.cast.isNotEmpty()) {
                    item(key = "cast") {
                        // Until the cast rail takes focus, the stored index falls back to -1. A
                        // click looks the member up with getOrNull and opens the person modal by
                        // id.
                        DetailsCastRowItem(state.cast, railIndex[FocusSection.CAST] ?: -1, section, start, outer, onCastClick = { index ->
                            state.cast.getOrNull(index)?.let { viewModel.openPerson(it.id) }
                        }).invoke(this)
                    }
                }
                if (state.reviews.isNotEmpty()) {
                    // Reviews use the same -1 fallback, which matches no review card.
                    item(key = "reviews") { DetailsReviewRowItem(state.reviews, railIndex[FocusSection.REVIEWS] ?: -1, section, start, outer).invoke(this) }
                }
                if (state.similar.isNotEmpty()) {
                    item(key = "similar") {
                        // Similar and collection clicks leave this screen through onOpenDetails,
                        // with getOrNull skipping an index outside the list.
                        DetailsSimilarRowItem(state.similar, state.similarLogoUrls, railIndex[FocusSection.SIMILAR] ?: -1, section, false, start, outer, onSimilarClick = { index ->
                            state.similar.getOrNull(index)?.let { onOpenDetails(it.mediaType, it.id) }
                        }).invoke(this)
                    }
                }
                if (state.collectionItems.isNotEmpty()) {
                    item(key = "collection") {
                        DetailsCollectionRowItem(state.collectionItems, state.collectionName, railIndex[FocusSection.COLLECTION] ?: -1, section, true, start, outer, onCollectionClick = { index ->
                            state.collectionItems.getOrNull(index)?.let { onOpenDetails(it.mediaType, it.id) }
                        }).invoke(this)
                    }
                }
                // A closing spacer keeps the last rail clear of the bottom edge.
                item(key = "end", content = DetailsScreenLambdas.endSpacer)
            } }
        }
        if (showSources) {
            StreamPicker(
                streams = state.streams,
                isLoading = state.isStreamsLoading,
                selectedStream = selectedStream,
                onSelect = { stream ->
                    selectedStream = stream
                    showSources = false
                    viewModel.selectStream(stream, state.playSeason, state.playEpisode) {
                        onPlay(Screen.Player.createRoute(
                            mediaType, mediaId, null, state.item?.title.orEmpty(), state.playSeason, state.playEpisode,
                            state.item?.image, state.item?.backdrop, state.resumePositionMs, stream.url,
                        ))
                    }
                },
                onClose = { showSources = false },
            )
        }
        // Opening a title from the person modal closes the modal first and then navigates to that
        // title's details.
        if (personOpen) {
            PersonModal(
                person = state.person,
                isLoading = state.isPersonLoading,
                onClose = viewModel::closePerson,
                onMediaClick = { type, id ->
                    viewModel.closePerson()
                    onOpenDetails(type, id)
                },
            )
        }
    }
}
