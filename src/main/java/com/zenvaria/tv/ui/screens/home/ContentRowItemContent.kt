/*
 * Renders one card of a horizontal content row, picking the card kind from the row flags in a
 * fixed order: apps, live TV, cameras, top-ten ranked, then a default media card. Focus and click
 * lambdas are remembered per item and read callbacks through State objects at call time, so they
 * always call the latest callbacks without being rebuilt. In watchlist rows, clicks on items whose
 * id is in the pending set go to the pending handler instead of the normal click. App, live TV and
 * camera clicks build their own actions from the item's status, image and the lookup functions
 * passed in.
 */
package com.zenvaria.tv.ui.screens.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenvaria.tv.data.model.IptvNowNext
import com.zenvaria.tv.data.model.MediaItem
import kotlin.text.removePrefix

/**
 * The `when` below takes the first true flag, so a row marked both apps and live TV renders as
 * apps; index must be a valid position in items.
 */
@Composable
internal fun LazyItemScope.ContentRowItemContent(
    index: Int,
    items: List<MediaItem>,
    isCurrentRow: Boolean,
    focusedCardIndex: Int,
    latestOnItemFocused: State<(MediaItem, Int) -> Unit>,
    isWatchlistRow: Boolean,
    episeerrPendingIds: Set<String>,
    onPendingItemClick: (MediaItem) -> Unit,
    latestOnItemClick: State<(MediaItem) -> Unit>,
    isAppsRow: Boolean,
    onBeforeAppLaunch: () -> Unit,
    isLiveTvRow: Boolean,
    getLiveChannelEpg: (Int) -> IptvNowNext?,
    getLiveChannelStreamUrl: (Int) -> String?,
    onLiveTvChannelClick: (MediaItem, String, String?, IptvNowNext?) -> Unit,
    isCamerasRow: Boolean,
    getCameraStreamUrl: (Int) -> String?,
    onCameraClick: (MediaItem, String) -> Unit,
    isRanked: Boolean,
    isCollectionRow: Boolean,
    cardLogoUrls: Map<String, String>,
    itemWidth: Dp,
    effectivePosterMode: Boolean,
    isFastScrolling: Boolean,
    railFocusOverlayActive: Boolean,
    useViewportFocusOverlay: Boolean,
    isContinueWatching: Boolean,
    onItemLongClick: (MediaItem) -> Unit = {}
) {
    // Throws if index is outside items.
    val item = items[index]
    // Only the current row can show focus, and only when focusedCardIndex equals this position.
    val isFocused = isCurrentRow && index == focusedCardIndex
    // Keyed on item and index; the callback is read through `.value` at call time, so a newer
    // onItemFocused is used without recreating this lambda.
    val onCardFocused = remember(item, index) {
        {
            latestOnItemFocused.value(item, index)
        }
    }
    // The id is compared as a string, so an item id of 42 matches the set entry "42".
    val isPending = isWatchlistRow && episeerrPendingIds.contains(item.id.toString())
    val latestPendingClick = rememberUpdatedState(onPendingItemClick)
    // Keyed on isPending so the remembered lambda switches branches when the pending state flips;
    // the callbacks themselves come from State at call time.
    val onCardClick = remember(item, isPending) {
        {
            if (isPending) {
                latestPendingClick.value(item)
            } else {
                latestOnItemClick.value(item)
            }
        }
    }

    when {
        isAppsRow -> {
            // A status of exactly "all_apps" gets the all-apps card, whose click goes through the
            // normal item click.
            if (item.status == "all_apps") {
                val onAllAppsClick = { latestOnItemClick.value(item) }
                AllAppsCard(
                    isFocused = isFocused,
                    onClick = onAllAppsClick,
                    onFocused = onCardFocused
                )
            } else {
                // Strips the "app:" prefix, so "app:x.y" gives package "x.y"; a status without the
                // prefix is kept whole, and a null status gives an empty package name.
                val pkg = item.status?.removePrefix("app:") ?: ""
                val appContext = LocalContext.current
                val appName = item.title
                // onBeforeAppLaunch runs before the lookup, even when the package has no launch
                // intent and nothing is started.
                val onAppClick = {
                    onBeforeAppLaunch()
                    val launchIntent = appContext.packageManager.getLaunchIntentForPackage(pkg)
                    if (launchIntent != null) {
                        // FLAG_ACTIVITY_NEW_TASK is needed because the composition context may not
                        // be an Activity.
                        launchIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        appContext.startActivity(launchIntent)
                    }
                }
                AppLauncherCard(
                    packageName = pkg,
                    appName = appName,
                    isFocused = isFocused,
                    onClick = onAppClick,
                    onFocused = onCardFocused
                )
            }
        }

        isLiveTvRow -> {
            // The EPG is read during composition and captured by the click, while the stream URL
            // is resolved only when the card is clicked and may be null.
            val epgData = getLiveChannelEpg(item.id)
            // "iptv:x" gives stream id "x"; a null status gives an empty id.
            val streamId = item.status?.removePrefix("iptv:") ?: ""
            val channelTitle = item.title
            val channelLogo = item.image
            val onLiveClick = {
                onCardFocused()
                val streamUrl = getLiveChannelStreamUrl(item.id)
                onLiveTvChannelClick(item, streamId, streamUrl, epgData)
            }
            LiveTvChannelCard(
                title = channelTitle,
                logoUrl = channelLogo,
                epg = epgData,
                isFocused = isFocused,
                onClick = onLiveClick
            )
        }

        isCamerasRow -> {
            val cameraTitle = item.title
            val cameraLogo = item.image.orEmpty()
            // The trailing lambda ignores its second argument and forwards this item with the
            // resolved stream URL.
            val onCamClick: () -> Unit = CameraStreamCardClick(onCardFocused, getCameraStreamUrl, item) { streamUrl, _ -> onCameraClick(item, streamUrl) }
            CameraCard(
                title = cameraTitle,
                logoUrl = cameraLogo,
                isFocused = isFocused,
                onClick = onCamClick
            )
        }

        // Only the first ten positions get a ribbon; rank is index + 1, so ranks run 1 to 10 and
        // later items fall to the default card.
        isRanked && index < 10 -> {
            // Collection rows never show a logo; otherwise the logo is looked up by mediaType and
            // id joined with an underscore.
            val logoUrl = if (isCollectionRow) null else cardLogoUrls["${item.mediaType}_${item.id}"]
            // Rank badge: the poster is wrapped in a
            // Box so the number ribbon can sit ABOVE the card's
            // top-start corner (card's own border).
            Box(
                modifier = Modifier.width(itemWidth),
                contentAlignment = androidx.compose.ui.Alignment.TopStart
            ) {
                // The card's own focus look is turned off while a rail or viewport focus overlay
                // draws focus instead.
                com.zenvaria.tv.ui.components.MediaCard(
                    item = item,
                    width = itemWidth,
                    isLandscape = !effectivePosterMode,
                    isFocusedOverride = isFocused && !railFocusOverlayActive && !useViewportFocusOverlay,
                    onFocused = onCardFocused,
                    onClick = onCardClick,
                    onLongClick = { onItemLongClick(item) },
                    isPending = isPending,
                    logoImageUrl = logoUrl,
                    enableSystemFocus = false,
                    showLogoImage = true,
                    showTitle = isCollectionRow && !item.collectionHideTitle,
                    focusedScale = 1f
                )
                // Rank ribbon sibling of the card — absolute
                // positioned at top-start. `zIndex(2f)` ensures it
                // draws above the card's focus border.
                TopRankRibbon(
                    rank = index + 1,
                    isFocused = isFocused,
                    isWide = !effectivePosterMode,
                    modifier = Modifier
                        .align(androidx.compose.ui.Alignment.TopStart)
                        .zIndex(2f)
                        .padding(start = 8.dp)
                )
            }
        }

        else -> {
            val logoUrl = if (isCollectionRow) null else cardLogoUrls["${item.mediaType}_${item.id}"]
            // Same card as the ranked branch except for the continue-watching progress bar and the
            // missing ribbon.
            com.zenvaria.tv.ui.components.MediaCard(
                item = item,
                width = itemWidth,
                isLandscape = !effectivePosterMode,
                isFocusedOverride = isFocused && !railFocusOverlayActive && !useViewportFocusOverlay,
                onFocused = onCardFocused,
                onClick = onCardClick,
                onLongClick = { onItemLongClick(item) },
                isPending = isPending,
                logoImageUrl = logoUrl,
                enableSystemFocus = false,
                showLogoImage = true,
                showProgress = isContinueWatching,
                showTitle = isCollectionRow && !item.collectionHideTitle,
                focusedScale = 1f
            )
        }
    }
}
