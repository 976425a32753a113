/*
 * Draws the Home screen's tiles: the All apps tile, app launcher tiles, live TV channel cards,
 * camera cards and the Top-10 rank ribbon. Every card except the ribbon is built on HomeTile,
 * which paints a dark rounded background, adds a white border while focused, makes the tile
 * clickable and reports when focus arrives. Focus is not read from Compose's focus system: the
 * caller passes isFocused, so its key handling decides which tile is highlighted. Channel and
 * camera cards pass an empty onFocused, so only the apps row reports focus changes.
 */
package com.zenvaria.tv.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zenvaria.tv.data.model.IptvNowNext

/**
 * The background and the focus border both use this shape, so the border follows the same rounded
 * corners.
 */
private val cardShape = RoundedCornerShape(12.dp)

@Composable
private fun HomeTile(
    isFocused: Boolean,
    onClick: () -> Unit,
    onFocused: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Keyed on isFocused, so onFocused runs once each time the tile gains focus, not on every
    // recomposition and not when focus is lost. The call uses the onFocused captured when the
    // effect started.
    LaunchedEffect(isFocused) { if (isFocused) onFocused() }
    // The border is added after the background, so it is drawn on top of the dark fill.
    Box(
        modifier = modifier
            .background(Color(0xFF1F1F1F), cardShape)
            .then(if (isFocused) Modifier.border(3.dp, Color.White, cardShape) else Modifier)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** The last tile of the apps row; opens the All-apps screen. */
@Composable
fun AllAppsCard(isFocused: Boolean, onClick: () -> Unit, onFocused: () -> Unit) {
    HomeTile(isFocused, onClick, onFocused, Modifier.size(160.dp, 90.dp).testTag("all_apps_card")) {
        Text("All apps", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** An installed app: its name on a tile; the click launches it. */
@Composable
fun AppLauncherCard(packageName: String, appName: String, isFocused: Boolean, onClick: () -> Unit, onFocused: () -> Unit) {
    HomeTile(isFocused, onClick, onFocused, Modifier.size(160.dp, 90.dp).testTag("app_card_$packageName")) {
        Text(appName, color = Color.White, fontSize = 15.sp, maxLines = 2, textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(8.dp))
    }
}

/** A favourite channel with its logo and the programme on now. */
@Composable
fun LiveTvChannelCard(title: String, logoUrl: String, epg: IptvNowNext?, isFocused: Boolean, onClick: () -> Unit) {
    HomeTile(isFocused, onClick, {}, Modifier.size(260.dp, 146.dp)) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            // A blank logo URL skips the image, which leaves only the text lines centred in the
            // column.
            if (logoUrl.isNotBlank()) AsyncImage(model = logoUrl, contentDescription = title, modifier = Modifier.height(56.dp))
            Text(title, color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Shows only the title of the programme on now; a null epg, or one with no current
            // programme, gives no second line.
            epg?.now?.title?.let { Text(it, color = Color(0xFFB3B3B3), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
    }
}

/** A camera of the cameras row. */
@Composable
fun CameraCard(title: String, logoUrl: String, isFocused: Boolean, onClick: () -> Unit) {
    HomeTile(isFocused, onClick, {}, Modifier.size(260.dp, 146.dp)) {
        // The image fills the tile, and the title is added after it, so it is drawn over the image
        // at the bottom-left corner.
        if (logoUrl.isNotBlank()) AsyncImage(model = logoUrl, contentDescription = title, modifier = Modifier.fillMaxSize())
        Text(title, color = Color.White, fontSize = 15.sp, modifier = Modifier.align(Alignment.BottomStart).padding(8.dp))
    }
}

/** The rank number of a Top-10 row card. */
@Composable
fun TopRankRibbon(rank: Int, isFocused: Boolean, isWide: Boolean, modifier: Modifier = Modifier) {
    // Wide cards get a 36 dp ribbon and others 30 dp. Only the bottom corners are rounded. Focused
    // ribbons are white with black text; the rest are red with white text.
    Box(
        modifier = modifier
            .width(if (isWide) 36.dp else 30.dp)
            .background(if (isFocused) Color.White else Color(0xFFE50914), RoundedCornerShape(bottomStart = 6.dp, bottomEnd = 6.dp))
            .padding(vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text("$rank", color = if (isFocused) Color.Black else Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
