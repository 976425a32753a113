/*
 * Renders media tiles for a TV Compose UI. MediaCard draws a focusable artwork tile with stacked
 * overlays and an optional title block, and hands placeholder items to a skeleton PlaceholderCard.
 * PosterCard is a plainer portrait tile that shows its text only while focused. Both cards track
 * focus in local state set by the surface's focus callback and OR it with a caller override. Both
 * build Coil ImageRequests sized to the card's pixel size, keyed by URL plus size, and remembered
 * so they are rebuilt only when the URL or size inputs change.
 */
package com.zenvaria.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Precision
import com.zenvaria.tv.data.model.CollectionGroupKind
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.ui.skin.XadarrFocusableSurface
import com.zenvaria.tv.ui.skin.XadarrSkin
import com.zenvaria.tv.ui.skin.rememberXadarrCardShape

/**
 * Backdrop used only when no artwork URL resolves, behind the centered title. With no start or end
 * given, the Compose linear gradient runs from the top-left corner to the bottom-right.
 */
private val missingArtworkBrush = Brush.linearGradient(
    listOf(Color(0xFF1F2333), Color(0xFF0D0D14))
)

/**
 * Builds a tile from a MediaItem. It picks artwork from orientation, collection status and focus,
 * then layers overlays inside one Box in draw order: image or fallback, collection title, logo,
 * rank, pending marks, watched badge, progress bar and metadata badges. A title and subtitle block
 * may follow below the tile.
 */
@Composable
fun MediaCard(
    item: MediaItem,
    width: Dp = 280.dp,
    isLandscape: Boolean = true,
    logoImageUrl: String? = null,
    focusImageUrl: String? = null,
    enableFocusedImageSwap: Boolean = true,
    animateFocus: Boolean = true,
    showLogoImage: Boolean = true,
    raiseOnFocus: Boolean = true,
    showProgress: Boolean = false,
    showTitle: Boolean = true,
    titleMaxLines: Int = 1,
    subtitleMaxLines: Int = 1,
    isFocusedOverride: Boolean = false,
    focusedScale: Float = 1.045f,
    enableSystemFocus: Boolean = true,
    onFocused: () -> Unit = {},
    onClick: () -> Unit = {},
    onLongClick: (() -> Unit)? = null,
    isPending: Boolean = false,
    rankNumber: Int? = null,
    modifier: Modifier = Modifier
) {
    // Placeholders return before any state or image request is created, so their click, focus and
    // long-click callbacks are never wired up.
    if (item.isPlaceholder) {
        PlaceholderCard(width = width, isLandscape = isLandscape, modifier = modifier)
        return
    }

    // Set only by the surface's onFocusChanged callback. It is remembered without keys, so the
    // value stays with the card's position in composition even when a different item is passed in.
    var isFocused by remember { mutableStateOf(false) }
    // A parent can force the focused look through the override without holding system focus. Image
    // swap, outline, z-order, overlay styling and title color all read this combined flag, not
    // isFocused alone.
    val visualFocused = isFocusedOverride || isFocused
    // Height follows from width: at the default 280dp, landscape gives 280 / (16/9) = 157.5dp, and
    // portrait gives 280 / (2/3) = 420dp.
    val aspectRatio = if (isLandscape) 16f / 9f else 2f / 3f

    // Collection tiles are detected only by this status prefix. A null status compares as false,
    // not true, so it is not a collection.
    val isCollectionTile = item.status?.startsWith("collection:") == true
    // Blank URLs count as missing. Collection tiles prefer image, then backdrop. Landscape cards
    // prefer backdrop, then image. Portrait cards use image only and never fall back to backdrop,
    // so a portrait item with only a backdrop shows the fallback title.
    val baseImageUrl = if (isCollectionTile) {
        item.image?.takeIf { it.isNotBlank() } ?: item.backdrop?.takeIf { it.isNotBlank() }
    } else if (isLandscape) {
        item.backdrop?.takeIf { it.isNotBlank() } ?: item.image?.takeIf { it.isNotBlank() }
    } else {
        item.image?.takeIf { it.isNotBlank() }
    }
    // The caller's focus image is used only when it is non-blank, and only while focused with
    // swapping enabled.
    val focusedArtworkUrl = focusImageUrl?.takeIf { it.isNotBlank() }
    // A collection's backdrop becomes its focused image only when it differs from image. When
    // image is set, focusing then switches to the other picture. When image is blank, the backdrop
    // already serves as the base URL, so the choice resolves to the same URL.
    val collectionFocusedArtworkUrl = if (isCollectionTile) {
        item.backdrop?.takeIf { it.isNotBlank() && it != item.image }
    } else {
        null
    }
    // When this overlay is shown, the title block under the tile is suppressed, so the title is
    // never drawn twice.
    val showCollectionTitleOverlay = isCollectionTile && showTitle
    val isGenreCollectionTile = item.collectionGroup == CollectionGroupKind.GENRE

    // Focused order is: explicit focus URL, then collection backdrop, then base. Example: a
    // focused landscape movie with no focusImageUrl gets null, then null, so it keeps its
    // backdrop. Unfocused cards always use the base URL.
    val artworkUrl = if (visualFocused && enableFocusedImageSwap) {
        focusedArtworkUrl ?: collectionFocusedArtworkUrl ?: baseImageUrl
    } else {
        baseImageUrl
    }

    // Shared card shape, reused by the focusable surface as its outline and clip shape.
    val cardShape = rememberXadarrCardShape(XadarrSkin.radius.md)
    // Unfocused cards get a zero-width outline rather than a separate code path.
    val focusedBorderWidth = if (visualFocused) 2.5.dp else 0.dp

    val context = LocalContext.current
    val density = LocalDensity.current
    // No scrim overlay on the artwork.
    val backgroundGradient: Brush? = null
    // Rebuilt only when the URL, width or aspect ratio changes, so a focus swap creates a new
    // request. Example: 280dp at density 2.0 gives 560 px width, 560 / 1.777… = 315 px height, and
    // key "url|560x315". Putting the size in the memory and placeholder keys caches different card
    // sizes of one URL separately. Turning crossfade off makes the focused-image swap immediate.
    val artworkRequest = remember(artworkUrl, width, aspectRatio) {
        artworkUrl?.let { requestUrl ->
            val targetWidthPx = density.run { width.roundToPx() }
            // toInt truncates toward zero. coerceAtLeast keeps the height at 1 px or more when a
            // tiny width rounds down to 0.
            val targetHeightPx = (targetWidthPx / aspectRatio).toInt().coerceAtLeast(1)
            val requestKey = "$requestUrl|${targetWidthPx}x${targetHeightPx}"
            ImageRequest.Builder(context)
                .data(requestUrl)
                .size(targetWidthPx, targetHeightPx)
                .precision(Precision.INEXACT)
                .allowHardware(true)
                .memoryCacheKey(requestKey)
                .placeholderMemoryCacheKey(requestKey)
                .crossfade(false)
                .build()
        }
    }
    val effectiveLogoImageUrl = if (showLogoImage) logoImageUrl else null
    // Keyed only on the URL because the logo box has a fixed size. Example: 220dp × 64dp at
    // density 2.0 requests 440×128 px with key "url|440x128". A blank URL or a disabled logo
    // yields null, and nothing is drawn.
    val logoRequest = remember(effectiveLogoImageUrl) {
        effectiveLogoImageUrl?.takeIf { it.isNotBlank() }?.let { requestUrl ->
            val logoWidthPx = density.run { 220.dp.roundToPx().coerceAtLeast(1) }
            val logoHeightPx = density.run { 64.dp.roundToPx().coerceAtLeast(1) }
            val requestKey = "$requestUrl|${logoWidthPx}x${logoHeightPx}"
            ImageRequest.Builder(context)
                .data(requestUrl)
                .size(logoWidthPx, logoHeightPx)
                .precision(Precision.INEXACT)
                .allowHardware(true)
                .memoryCacheKey(requestKey)
                .placeholderMemoryCacheKey(requestKey)
                .crossfade(false)
                .build()
        }
    }
    // Landscape overlays anchor to the bottom-start corner and portrait overlays to the
    // bottom-center.
    val overlayAlignment = if (isLandscape) Alignment.BottomStart else Alignment.BottomCenter
    // The first match wins. A disabled progress display gives no label. An explicit time-remaining
    // label is used as is. An unwatched TV item with progress 0 is labelled "New Episode".
    // Everything else gets no badge.
    val progressLabel = when {
        !showProgress -> null
        item.timeRemainingLabel != null -> item.timeRemainingLabel
        item.mediaType == MediaType.TV && item.progress == 0 && !item.isWatched -> "New Episode"
        else -> null
    }

    // When focused with raiseOnFocus set, zIndex 1 draws this card above siblings at the default 0
    // in the same parent, so neighbours do not paint over it.
    Column(
        modifier = modifier
            .width(width)
            .zIndex(if (visualFocused && raiseOnFocus) 1f else 0f)
    ) {
        // The callback records focus both ways but calls onFocused only when focus is gained,
        // never on loss.
        XadarrFocusableSurface(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(aspectRatio),
            shape = cardShape,
            backgroundColor = XadarrSkin.colors.surface,
            focusedScale = focusedScale,
            pressedScale = 0.97f,
            outlineWidth = focusedBorderWidth,
            outlineColor = XadarrSkin.colors.focusOutline,
            glowAlpha = 0.5f,
            animateFocus = animateFocus,
            enableSystemFocus = enableSystemFocus,
            isFocusedOverride = isFocusedOverride,
            onClick = onClick,
            onLongClick = onLongClick,
            onFocusChanged = { focused ->
                isFocused = focused
                if (focused) onFocused()
            }
        ) { _ ->
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // Crop fills the whole frame, trimming the image edges when its ratio differs from the
            // card's.
            if (artworkRequest != null) {
                AsyncImage(
                    model = artworkRequest,
                    contentDescription = item.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                // Fallback when no URL resolved: the title is centered over the gradient, up to
                // three lines, then ellipsized.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(missingArtworkBrush),
                    contentAlignment = Alignment.Center
                ) {
                    // Drawn at 82% white so it sits below full-strength overlay text.
                    Text(
                        text = item.title,
                        modifier = Modifier.padding(horizontal = 10.dp),
                        style = XadarrSkin.typography.cardTitle,
                        color = Color.White.copy(alpha = 0.82f),
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            if (backgroundGradient != null) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(backgroundGradient)
                )
            }

            // Genre collections anchor at bottom-start with larger padding and corners, and other
            // collections at top-start. Modifier order matters: the outer padding places the chip,
            // clip, background and border style it, and the inner padding spaces the text.
            // Background alpha is 0.72 or 0.62 focused and 0.58 or 0.52 unfocused, genre first.
            // The border is 1dp, except 1.5dp on focused non-genre tiles.
            if (showCollectionTitleOverlay) {
                Box(
                    modifier = Modifier
                        .align(if (isGenreCollectionTile) Alignment.BottomStart else Alignment.TopStart)
                        .padding(
                            start = 12.dp,
                            top = 12.dp,
                            end = 12.dp,
                            bottom = if (isGenreCollectionTile) 14.dp else 12.dp
                        )
                        .clip(RoundedCornerShape(if (isGenreCollectionTile) 12.dp else 10.dp))
                        .background(
                            Color.Black.copy(
                                alpha = if (visualFocused) {
                                    if (isGenreCollectionTile) 0.72f else 0.62f
                                } else {
                                    if (isGenreCollectionTile) 0.58f else 0.52f
                                }
                            )
                        )
                        .border(
                            width = if (visualFocused) {
                                if (isGenreCollectionTile) 1.dp else 1.5.dp
                            } else {
                                1.dp
                            },
                            color = Color.White.copy(
                                alpha = if (visualFocused) 0.9f else 0.28f
                            ),
                            shape = RoundedCornerShape(if (isGenreCollectionTile) 12.dp else 10.dp)
                        )
                        .padding(
                            horizontal = if (isGenreCollectionTile) 12.dp else 10.dp,
                            vertical = if (isGenreCollectionTile) 8.dp else 7.dp
                        ),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Size falls through: a landscape genre tile gets 18sp, other landscape tiles
                    // 15sp, and portrait tiles 14sp. The text is always one ellipsized line.
                    androidx.tv.material3.Text(
                        text = item.title,
                        style = XadarrSkin.typography.cardTitle.copy(
                            fontSize = if (isGenreCollectionTile && isLandscape) 18.sp else if (isLandscape) 15.sp else 14.sp
                        ),
                        color = Color.White.copy(alpha = 0.98f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // Logos draw only on landscape, non-collection cards. The box takes 52% of the card
            // width and 48dp of height, including its padding. Fit keeps the logo's own
            // proportions inside that box.
            if (logoRequest != null && isLandscape && !isCollectionTile) {
                AsyncImage(
                    model = logoRequest,
                    contentDescription = "${item.title} logo",
                    modifier = Modifier
                        .align(overlayAlignment)
                        .fillMaxWidth(if (isLandscape) 0.52f else 0.74f)
                        .height(if (isLandscape) 48.dp else 42.dp)
                        .padding(
                            start = if (isLandscape) 10.dp else 0.dp,
                            end = if (isLandscape) 0.dp else 8.dp,
                            bottom = if (isLandscape) 18.dp else 12.dp
                        ),
                    alignment = overlayAlignment,
                    contentScale = ContentScale.Fit
                )
            }

            // Rank of a Top-10 row, at the top-start corner.
            rankNumber?.let { rank ->
                Text(
                    text = "$rank",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .background(Color(0xFFE50914))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }

            // Pending badge
            if (isPending) {
                // A full-width strip at the bottom edge plus a 2dp border over the whole card. The
                // border uses its own 8dp corners, not cardShape, so its curve can differ from the
                // card outline. The progress bar is drawn later at the same edge, so it paints
                // over this strip.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Color(0xDDE97316))
                        .padding(vertical = 3.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // At 9sp this is the smallest text on the card.
                    androidx.tv.material3.Text(
                        text = "⏳ Pending",
                        color = Color.White,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // Border overlay
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .border(
                            width = 2.dp,
                            color = Color(0xFFE97316),
                            shape = RoundedCornerShape(8.dp)
                        )
                )
            }

            // Watched status is centralized in one badge overlay
            // for all focused/unfocused cards.
            if (item.isWatched) {
                // A 14dp circle with an 8dp check in the bottom-end corner. The next-episode badge
                // uses the same corner but only for unwatched items, so the two never appear
                // together.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 6.dp, bottom = 6.dp)
                        .size(14.dp)
                        .background(
                            XadarrSkin.colors.watchedGreen.copy(alpha = 0.2f),
                            CircleShape
                        )
                        .border(1.dp, XadarrSkin.colors.watchedGreen, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // Null description because the badge repeats state already shown on the card,
                    // with no separate label.
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.size(8.dp),
                        tint = XadarrSkin.colors.watchedGreen
                    )
                }
            }

            // Shown only for percentages 1 through 94. Zero, 95 and above, watched items, and
            // items without playback progress get no bar.
            if (showProgress && item.showPlaybackProgress && !item.isWatched && item.progress in 1..94) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 6.dp)
                        .height(5.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color.Black.copy(alpha = 0.48f))
                ) {
                    // The fill width is progress / 100. Example: progress 40 fills 40% of the
                    // track. fillMaxSize after the width fraction then stretches only the height,
                    // to the 5dp track.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(fraction = item.progress / 100f)
                            .fillMaxSize()
                            .background(Color.White.copy(alpha = 0.92f))
                    )
                }
            }

            // Metadata badges are shown only when progress display is enabled.
            if (showProgress) {
            // 1. Time Remaining Badge (Top Right)
            if (progressLabel != null) {
                // Top-end badge for progressLabel. It is reached only inside the showProgress
                // block, which matches the label's own first case.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(XadarrSkin.spacing.x2)
                        .background(
                            XadarrSkin.colors.surfaceRaised.copy(alpha = 0.85f),
                            rememberXadarrCardShape(XadarrSkin.radius.sm)
                        )
                        .padding(
                            horizontal = XadarrSkin.spacing.x2,
                            vertical = XadarrSkin.spacing.x1
                        )
                ) {
                    Text(
                        text = progressLabel,
                        style = XadarrSkin.typography.badge,
                        color = XadarrSkin.colors.textPrimary
                    )
                }
            }

            // 2. Episodes Left Badge (Top Left)
            val totalEpisodes = item.totalEpisodes
            // Needs a positive episode total. Missing watched counts are treated as 0. Example: 10
            // total and 3 watched gives "7 eps left" in landscape and "7" in portrait. A remainder
            // of 0 or below shows no badge.
            if (item.mediaType == MediaType.TV && totalEpisodes != null && totalEpisodes > 0) {
                val watchedEpisodes = item.watchedEpisodes ?: 0
                val remaining = totalEpisodes - watchedEpisodes
                if (remaining > 0) {
                    // Portrait cards are narrow, so they show only the number.
                    val label = if (isLandscape) {
                        if (remaining == 1) "1 ep left" else "$remaining eps left"
                    } else {
                        remaining.toString()
                    }
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(XadarrSkin.spacing.x2)
                            .background(
                                XadarrSkin.colors.surfaceRaised.copy(alpha = 0.62f),
                                rememberXadarrCardShape(XadarrSkin.radius.sm)
                            )
                            .padding(
                                horizontal = XadarrSkin.spacing.x2,
                                vertical = XadarrSkin.spacing.x1
                            )
                    ) {
                        Text(
                            text = label,
                            style = XadarrSkin.typography.badge,
                            color = XadarrSkin.colors.textPrimary
                        )
                    }
                }
            }

            // 3. Next Episode Badge (Bottom Right)
            val nextEpisode = item.nextEpisode
            // Shown for unwatched TV items with a next episode, formatted as season and episode
            // numbers, for example "S2 • E5". The 14dp bottom padding raises it above the progress
            // bar track.
            if (!item.isWatched && item.mediaType == MediaType.TV && nextEpisode != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = XadarrSkin.spacing.x2, bottom = 14.dp)
                        .background(
                            XadarrSkin.colors.surfaceRaised.copy(alpha = 0.7f),
                            rememberXadarrCardShape(XadarrSkin.radius.sm)
                        )
                        .padding(
                            horizontal = XadarrSkin.spacing.x2,
                            vertical = XadarrSkin.spacing.x1
                        )
                ) {
                    Text(
                        text = "S${nextEpisode.seasonNumber} • E${nextEpisode.episodeNumber}",
                        style = XadarrSkin.typography.badge,
                        color = XadarrSkin.colors.textPrimary
                    )
                }
            }
            }
        }
        }

        // Skipped when the collection overlay already shows the title inside the artwork.
        if (showTitle && !showCollectionTitleOverlay) {
            Spacer(Modifier.height(XadarrSkin.spacing.x2))
            // Unfocused titles fade to 85% alpha, so focus also changes text contrast.
            val titleColor = if (visualFocused) XadarrSkin.colors.textPrimary else XadarrSkin.colors.textPrimary.copy(alpha = 0.85f)
            androidx.tv.material3.Text(
                text = item.title,
                style = XadarrSkin.typography.cardTitle,
                color = titleColor,
                maxLines = titleMaxLines,
                overflow = TextOverflow.Ellipsis
            )

            // Recomputed only when these four fields change. The order is: non-blank release date,
            // then non-blank year, then a non-blank subtitle, then a type label. subtitle is read
            // without a null check, unlike releaseDate and year.
            val subtitle = remember(item.subtitle, item.releaseDate, item.year, item.mediaType) {
                val rawDate = item.releaseDate?.takeIf { it.isNotBlank() }
                    ?: item.year?.takeIf { it.isNotBlank() }

                if (rawDate != null) {
                    rawDate
                } else {
                    val originalSubtitle = item.subtitle
                    if (originalSubtitle.isNotBlank()) {
                        originalSubtitle
                    } else {
                        // Last resort: any media type other than TV or MOVIE reads "Media".
                        when (item.mediaType) {
                            MediaType.TV -> "TV Series"
                            MediaType.MOVIE -> "Movie"
                            else -> "Media"
                        }
                    }
                }
            }

            Text(
                text = subtitle,
                style = XadarrSkin.typography.caption,
                color = XadarrSkin.colors.textMuted.copy(alpha = 0.85f),
                maxLines = subtitleMaxLines,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Skeleton with the same footprint as a MediaCard with a title: an artwork-ratio block clipped to
 * the card shape, then two bars at 70% and 50% width in place of the title and subtitle. It has no
 * focus surface, so it cannot take focus or clicks.
 */
@Composable
private fun PlaceholderCard(
    width: Dp,
    isLandscape: Boolean,
    modifier: Modifier = Modifier
) {
    val aspectRatio = if (isLandscape) 16f / 9f else 2f / 3f
    val shape = rememberXadarrCardShape(XadarrSkin.radius.md)
    Column(modifier = modifier.width(width)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(aspectRatio)
                .clip(shape)
        ) {
            SkeletonBox(modifier = Modifier.fillMaxSize())
        }
        Spacer(Modifier.height(XadarrSkin.spacing.x2))
        SkeletonBox(
            modifier = Modifier
                .fillMaxWidth(0.7f)
                .height(14.dp)
                .clip(rememberXadarrCardShape(XadarrSkin.radius.sm))
        )
        Spacer(Modifier.height(4.dp))
        SkeletonBox(
            modifier = Modifier
                .fillMaxWidth(0.5f)
                .height(12.dp)
                .clip(rememberXadarrCardShape(XadarrSkin.radius.sm))
        )
    }
}

/**
 * Poster card; the title and year show below the image only while focused.
 */
@Composable
fun PosterCard(
    item: MediaItem,
    width: Dp = 140.dp,
    isFocusedOverride: Boolean = false,
    enableSystemFocus: Boolean = true,
    onFocused: () -> Unit = {},
    onClick: () -> Unit = {},
    onLongClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    useWhiteBorder: Boolean = true
) {
    // Same focus scheme as MediaCard: the surface callback sets it, and the override OR'd in below
    // can force the focused look.
    var isFocused by remember { mutableStateOf(false) }
    val visualFocused = isFocusedOverride || isFocused
    val cardShape = rememberXadarrCardShape(XadarrSkin.radius.md)

    // Focus outline color, or the accent color
    val focusColor = if (useWhiteBorder) XadarrSkin.colors.focusOutline else XadarrSkin.colors.accent

    val context = LocalContext.current
    val density = LocalDensity.current
    // Always portrait, so height is width × 1.5: 140dp gives 210dp.
    val aspectRatio = 2f / 3f
    // Only image is used, with no backdrop fallback and no title fallback. A blank or missing
    // image leaves just the surface background color.
    val imageUrl = item.image?.takeIf { it.isNotBlank() }
    // Same sizing and cache-key scheme as MediaCard. Example: 140dp at density 2.0 requests
    // 280×420 px with key "url|280x420".
    val imageRequest = remember(width, imageUrl) {
        imageUrl?.let {
            val targetWidthPx = density.run { width.roundToPx() }
            val targetHeightPx = (targetWidthPx / aspectRatio).toInt().coerceAtLeast(1)
            val requestKey = "$it|${targetWidthPx}x${targetHeightPx}"
            ImageRequest.Builder(context)
                .data(it)
                .size(targetWidthPx, targetHeightPx)
                .precision(Precision.INEXACT)
                .allowHardware(true)
                .memoryCacheKey(requestKey)
                .placeholderMemoryCacheKey(requestKey)
                .crossfade(false)
                .build()
        }
    }

    Column(modifier = modifier.width(width)) {
        // No scale, outline width or animation arguments are passed, so the surface's own defaults
        // apply.
        XadarrFocusableSurface(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(aspectRatio),
            shape = cardShape,
            backgroundColor = XadarrSkin.colors.surface,
            outlineColor = focusColor,
            enableSystemFocus = enableSystemFocus,
            isFocusedOverride = isFocusedOverride,
            onClick = onClick,
            onLongClick = onLongClick,
            onFocusChanged = { focused ->
                isFocused = focused
                if (focused) onFocused()
            }
        ) { _ ->
            if (imageRequest != null) {
                AsyncImage(
                    model = imageRequest,
                    contentDescription = item.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }

        // Title and year appear only while focused, so the column grows when the card gains focus
        // and shrinks when it loses it.
        if (visualFocused) {
            Spacer(Modifier.height(XadarrSkin.spacing.x1))
            Text(
                text = item.title,
                color = XadarrSkin.colors.textPrimary,
                style = XadarrSkin.typography.caption,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // isNullOrBlank covers both a missing and a blank year, and lets the smart cast pass a
            // non-null year to Text.
            if (!item.year.isNullOrBlank()) {
                Text(
                    text = item.year,
                    color = XadarrSkin.colors.textMuted.copy(alpha = 0.65f),
                    style = XadarrSkin.typography.caption
                )
            }
        }
    }
}
