/*
 * Provides the building blocks of the details screen: a focusable outlined box and the button
 * built on it, plus the titled horizontal rails for seasons, episodes, cast, reviews, similar
 * titles and the collection. Each rail card is wrapped so that gaining focus calls the reporter
 * supplied through LocalDetailsFocusReport with the card's section and index; the details screen
 * uses this to track where focus is. Highlighting either follows real focus or is forced when the
 * screen's focused section and stored index match a card. Rails share one title style and one pair
 * of paddings.
 */
package com.zenvaria.tv.ui.screens.details

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.zenvaria.tv.data.model.CastMember
import com.zenvaria.tv.data.model.Episode
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.Review
import com.zenvaria.tv.ui.components.MediaCard
import com.zenvaria.tv.ui.skin.XadarrSkin
import com.zenvaria.tv.ui.skin.xadarrFocusable
import com.zenvaria.tv.ui.theme.TextPrimary
import com.zenvaria.tv.ui.theme.TextSecondary

/**
 * The fill behind every FocusBox, drawn in the box's own shape.
 */
private val chipBackground = Color(0xFF2A2A2A)

/** Where a rail card reports that it took focus: its section and its index in the rail. */
internal val LocalDetailsFocusReport = compositionLocalOf<(FocusSection, Int) -> Unit> { { _, _ -> } }

/**
 * Reads the reporter during composition. hasFocus is true when this node or any descendant is
 * focused, so a wrapped card reports when focus lands anywhere inside it.
 */
@Composable
private fun Modifier.reportsFocus(section: FocusSection, index: Int): Modifier {
    val report = LocalDetailsFocusReport.current
    return onFocusChanged { if (it.hasFocus) report(section, index) }
}

/** A focusable, clickable box showing the skin's focus outline while focused (or while [isFocused] says so). */
@Composable
internal fun FocusBox(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isFocused: Boolean = false,
    shape: androidx.compose.ui.graphics.Shape = RoundedCornerShape(8.dp),
    content: @Composable () -> Unit,
) {
    // Scale, outline and glow all come from the current skin's focus settings, so every FocusBox
    // follows the active skin.
    val focus = XadarrSkin.focus
    Box(
        modifier = modifier
            .xadarrFocusable(
                isFocusedOverride = isFocused,
                shape = shape,
                focusedScale = focus.scaleFocused,
                pressedScale = focus.scalePressed,
                outlineWidth = focus.outlineWidth,
                glowWidth = focus.glowWidth,
                glowAlpha = focus.glowAlpha,
                outlineColor = XadarrSkin.colors.focusOutline,
                onClick = onClick,
            )
            .background(chipBackground, shape),
        contentAlignment = Alignment.Center,
    ) { content() }
}

@Composable
internal fun DetailsButton(text: String, onClick: () -> Unit) {
    FocusBox(onClick = onClick) {
        Text(text, color = TextPrimary, fontSize = 16.sp, modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp))
    }
}

@Composable
private fun RailTitle(title: String, startPadding: Dp) {
    Text(title, color = TextPrimary, fontSize = 20.sp, modifier = Modifier.padding(start = startPadding, top = 16.dp, bottom = 8.dp))
}

/** A titled horizontal rail. */
@Composable
private fun TitledRail(title: String, contentStartPadding: Dp, contentOuterStartPadding: Dp, content: LazyListScope.() -> Unit) {
    // The outer padding shifts the whole rail, both title and row, while contentStartPadding also
    // insets the row's first and last items.
    Column(modifier = Modifier.padding(start = contentOuterStartPadding)) {
        RailTitle(title, contentStartPadding)
        LazyRow(contentPadding = PaddingValues(horizontal = contentStartPadding), horizontalArrangement = Arrangement.spacedBy(12.dp), content = content)
    }
}

/** A round badge with the person's initials and their name under it. */
@Composable
fun CircularCastCard(castMember: CastMember, isFocused: Boolean, onClick: () -> Unit) {
    Column(modifier = Modifier.width(110.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The isFocused argument can force the outline on even when this badge does not hold
        // focus.
        FocusBox(onClick = onClick, isFocused = isFocused, shape = CircleShape, modifier = Modifier.size(90.dp)) {
            // Takes the first character of each space-separated part, uppercases it, and keeps the
            // first two. For example, "mary ann smith" becomes "MA". Empty parts from repeated
            // spaces are dropped, and an empty name shows no initials.
            Text(castMember.name.split(' ').mapNotNull { it.firstOrNull()?.uppercase() }.take(2).joinToString(""), color = TextPrimary, fontSize = 24.sp)
        }
        Spacer(Modifier.height(6.dp))
        Text(castMember.name, color = TextSecondary, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** One episode: number, air date and a watched mark; an unwatched episode's text is blurred with [spoilerBlur]. */
@Composable
fun EpisodeCard(episode: Episode, isSelected: Boolean, spoilerBlur: Boolean, onClick: () -> Unit) {
    // The fixed 200×100 dp size keeps all episode cards the same size whatever text they hold.
    FocusBox(onClick = onClick, isFocused = isSelected, modifier = Modifier.width(200.dp).height(100.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                "S${episode.seasonNumber}E${episode.episodeNumber}" + if (episode.isWatched) "  ✓ Watched" else "",
                color = TextPrimary, fontSize = 16.sp,
            )
            Text(
                episode.airDate.orEmpty(), color = TextSecondary, fontSize = 13.sp,
                modifier = if (spoilerBlur && !episode.isWatched) Modifier.blur(6.dp) else Modifier,
            )
        }
    }
}

/** A title card of the similar and collection rails (poster or landscape with logo). */
@Composable
fun SimilarMediaCard(item: MediaItem, logoUrl: String?, usePosterCard: Boolean, isFocused: Boolean, onClick: () -> Unit) {
    // A poster card is 140 dp wide. A landscape card is 260 dp wide and shows the logo image when
    // one is given.
    MediaCard(
        item = item,
        width = if (usePosterCard) 140.dp else 260.dp,
        isLandscape = !usePosterCard,
        logoImageUrl = logoUrl,
        isFocusedOverride = isFocused,
        onClick = onClick,
    )
}

@Composable
internal fun DetailsCastRail(
    cast: List<CastMember>,
    castIndex: Int,
    focusSectionForUi: FocusSection,
    contentStartPadding: Dp,
    contentOuterStartPadding: Dp,
    onCastClick: (Int) -> Unit,
) {
    // The content object is built once per composition of the rail and called for each index
    // inside the row.
    val content = CastRailItemContent(cast, onCastClick, focusSectionForUi, castIndex)
    TitledRail("Cast", contentStartPadding, contentOuterStartPadding) {
        // The key lambda forms "cast_<index>_<id>", so index 0 with id 123 gives "cast_0_123".
        items(cast.size, key = CastListKey({ i, c -> "cast_${i}_${(c as CastMember).id}" }, cast), contentType = CastListContentType(cast)) { index ->
            Box(Modifier.reportsFocus(FocusSection.CAST, index)) { content(this@items, index) }
        }
    }
}

@Composable
internal fun DetailsCollectionRail(
    collectionItems: List<MediaItem>,
    collectionName: String?,
    collectionIndex: Int,
    focusSectionForUi: FocusSection,
    usePosterCards: Boolean,
    contentStartPadding: Dp,
    contentOuterStartPadding: Dp,
    onCollectionClick: (Int) -> Unit,
) {
    val content = CollectionRailItemContent(collectionItems, usePosterCards, focusSectionForUi, collectionIndex, false, onCollectionClick)
    TitledRail(collectionName ?: "Collection", contentStartPadding, contentOuterStartPadding) {
        // Collection keys use only the title id, as "collection_<id>".
        items(collectionItems.size, key = CollectionRailKey({ _, m -> "collection_${(m as MediaItem).id}" }, collectionItems), contentType = CollectionRailContentType(collectionItems)) { index ->
            Box(Modifier.reportsFocus(FocusSection.COLLECTION, index)) { content(this@items, index) }
        }
    }
}

@Composable
internal fun DetailsEpisodeRail(
    episodes: List<Episode>,
    episodeIndex: Int,
    focusSectionForUi: FocusSection,
    configuration: Configuration,
    contentStartPadding: Dp,
    contentOuterStartPadding: Dp,
    spoilerBlurEnabled: Boolean,
    onEpisodeClick: (Int) -> Unit,
) {
    val content = EpisodeListItemContent(episodes, spoilerBlurEnabled, onEpisodeClick)
    TitledRail("Episodes", contentStartPadding, contentOuterStartPadding) {
        // Episode keys combine season and episode numbers, so season 1 episode 3 becomes "ep_1_3".
        items(episodes.size, key = EpisodeListKey({ _, e -> (e as Episode).let { "ep_${it.seasonNumber}_${it.episodeNumber}" } }, episodes), contentType = EpisodeListContentType(episodes)) { index ->
            Box(Modifier.reportsFocus(FocusSection.EPISODES, index)) { content(this@items, index) }
        }
    }
}

@Composable
internal fun DetailsReviewRail(
    reviews: List<Review>,
    reviewIndex: Int,
    focusSectionForUi: FocusSection,
    contentStartPadding: Dp,
    contentOuterStartPadding: Dp,
) {
    TitledRail("Reviews", contentStartPadding, contentOuterStartPadding) {
        // Reviews have no key and fall back to position-based keys.
        items(reviews.size) { index ->
            val review = reviews[index]
            // The empty onClick leaves review cards focusable only so they can be scrolled and
            // read. The outline is forced on only when REVIEWS is the focused section and the
            // index matches, so a stored index of -1 matches no card.
            FocusBox(onClick = {}, isFocused = focusSectionForUi == FocusSection.REVIEWS && index == reviewIndex, modifier = Modifier.width(360.dp).reportsFocus(FocusSection.REVIEWS, index)) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(review.author, color = TextPrimary, fontSize = 15.sp)
                    Text(review.content, color = TextSecondary, fontSize = 13.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

@Composable
internal fun DetailsSeasonRail(
    totalSeasons: Int,
    currentSeason: Int,
    episodes: List<Episode>,
    seasonProgress: Map<Int, Pair<Int, Int>>,
    focusSectionForUi: FocusSection,
    seasonIndex: Int,
    contentStartPadding: Dp,
    contentOuterStartPadding: Dp,
    onSeasonClick: (Int) -> Unit,
) {
    // The season row has no title, unlike the other rails, and sits 16 dp below the content above.
    LazyRow(
        modifier = Modifier.padding(start = contentOuterStartPadding, top = 16.dp),
        contentPadding = PaddingValues(horizontal = contentStartPadding),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        items(totalSeasons) { index ->
            val season = index + 1
            // Without a progress entry, watched is 0, and the total is the loaded episode count
            // for the current season or 0 for any other. For example, with currentSeason 2, 10
            // episodes loaded and no entry, the label reads "Season 2  0/10". Seasons whose total
            // is 0 show no count.
            val (watched, total) = seasonProgress[season] ?: (0 to if (season == currentSeason) episodes.size else 0)
            FocusBox(onClick = { onSeasonClick(season) }, isFocused = focusSectionForUi == FocusSection.SEASONS && index == seasonIndex, modifier = Modifier.reportsFocus(FocusSection.SEASONS, index)) {
                Text(
                    "Season $season" + (if (total > 0) "  $watched/$total" else ""),
                    color = if (season == currentSeason) TextPrimary else TextSecondary,
                    fontSize = 16.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
        }
    }
}

@Composable
internal fun DetailsSimilarRail(
    similar: List<MediaItem>,
    similarLogoUrls: Map<String, String>,
    similarIndex: Int,
    focusSectionForUi: FocusSection,
    usePosterCards: Boolean,
    contentStartPadding: Dp,
    contentOuterStartPadding: Dp,
    onSimilarClick: (Int) -> Unit,
) {
    val content = DetailsSimilarRailCard(similar, onSimilarClick, similarLogoUrls, usePosterCards, focusSectionForUi, similarIndex, false)
    TitledRail("More Like This", contentStartPadding, contentOuterStartPadding) {
        // The key joins media type and id, so a movie and a show with the same id stay distinct.
        items(similar.size, key = { "similar_${similar[it].mediaType}_${similar[it].id}" }) { index ->
            Box(Modifier.reportsFocus(FocusSection.SIMILAR, index)) { content(this@items, index) }
        }
    }
}
