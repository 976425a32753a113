/*
 * Draws the Live TV screen's panels in Compose: the category sidebar, a channel's long-press menu,
 * search result rows, the guide panel, a centred message and the player's control strip, all
 * sharing the colours and text styles below. CategoryColumn turns a LiveCategoryTree into lazy
 * rows through CategorySidebarItemContent and CountryItemContent; when a GroupRail is given, it
 * lists only the rail's groups. Focus enters the sidebar whenever focusSignal changes to a
 * positive value, and a Right press leaves it through onMoveRight. GuidePanel and PlayerControls
 * both label programmes through programSpan, which uses formatClock.
 */
package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import com.zenvaria.tv.ui.components.LiveTvContextMenuKeyHandler
import com.zenvaria.tv.ui.components.MenuItem
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvaria.tv.data.model.IptvNowNext
import com.zenvaria.tv.data.model.IptvProgram
import com.zenvaria.tv.ui.screens.tv.CategoryRailItemContent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Colours of the Live TV screen. */
object LiveColors {
    val bg = Color(0xFF0B0E14)
    val panel = Color(0xFF141923)
    val panelDeep = Color(0xFF0F131B)
    val divider = Color(0xFF232A36)
    val accent = Color(0xFF4F8CFF)
    val fg = Color(0xFFE8ECF3)
    val fgMute = Color(0xFF8A93A6)
}

/** Text styles of the Live TV screen. */
object LiveType {
    /**
     * SidebarRow passes its own labelFontSizeSp over this style; when that is
     * TextUnit.Unspecified, the 15sp set here stays in force.
     */
    val catLabel = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium, color = LiveColors.fg)
    val numberMono = TextStyle(fontSize = 14.sp, fontFamily = FontFamily.Monospace, color = LiveColors.fgMute)
}

/** Counts over a thousand are shortened: 1234 -> "1.2k". */
fun formatCount(count: Int): String = if (count >= 1000) String.format(Locale.US, "%.1fk", count / 1000f) else count.toString()

/**
 * Builds a new formatter on each call and renders the instant as 24-hour HH:mm in the device's
 * default time zone, so a programme starting at 18:30 local time shows "18:30".
 */
internal fun formatClock(millis: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(millis))

/**
 * Produces start, dash, end, two spaces, then the title, e.g. "18:30–19:00  News". Only clock
 * times are shown, so a programme that crosses midnight reads "23:30–00:30".
 */
internal fun programSpan(program: IptvProgram): String =
    "${formatClock(program.startUtcMillis)}–${formatClock(program.endUtcMillis)}  ${program.title}"

/**
 * The sidebar's lazy list. Rows are drawn by renderer objects addressed by index into tree.top and
 * tree.countries, and the country block is emitted only when buildCategoryTree found at least one
 * channel with a country.
 */
@Composable
internal fun CategoryColumn(
    tree: LiveCategoryTree,
    selectedId: String,
    expandedAll: MutableState<Boolean>,
    expandedCountry: MutableState<String?>,
    favoriteSortMode: FavoriteSortMode,
    onFavoriteSortToggle: () -> Unit,
    onSelect: (String) -> Unit,
    groupRail: GroupRail?,
    activeCategoryFocus: FocusRequester,
    firstCategoryFocus: FocusRequester,
    focusSignal: Int,
    onMoveRight: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Both renderers are rebuilt on every composition with the current selectedId and expansion
    // state, so a selection change reaches the rows through these objects.
    val top = CategorySidebarItemContent(tree.top, tree, selectedId, activeCategoryFocus, firstCategoryFocus, true, expandedAll, onSelect, {}, favoriteSortMode, onFavoriteSortToggle)
    val countries = CountryItemContent(tree.countries, selectedId, true, expandedCountry, { onSelect(it.id) }, {})
    // Restarts each time focusSignal changes; 0 is the resting value and moves no focus. Waiting
    // one frame lets the list lay out first, because requestFocus throws when its requester is not
    // attached to any node. If the active category's request fails, focus falls back to the first
    // category, and a second failure is ignored.
    LaunchedEffect(focusSignal) {
        if (focusSignal > 0) {
            withFrameNanos { }
            runCatching { activeCategoryFocus.requestFocus() }.onFailure { runCatching { firstCategoryFocus.requestFocus() } }
        }
    }
    LazyColumn(
        modifier.background(LiveColors.panelDeep).padding(vertical = 8.dp).onPreviewKeyEvent {
            // Taken on preview, before any row sees it, so a Right press on any sidebar row goes
            // to onMoveRight and is consumed. Other keys, and the key-up of Right, pass on to the
            // rows.
            if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionRight) { onMoveRight(); true } else false
        }
    ) {
        // While groups are managed, the rail replaces the categories.
        if (groupRail != null) {
            // Rail rows get no stable key and are addressed by their position in groups; the
            // return that follows keeps the category and country rows out of the list.
            items(groupRail.groups.size) { groupRail.content(this, it) }
            return@LazyColumn
        }
        // The key lambda prefixes each top id, giving "top:all", "top:fav" and "top:recent", while
        // country rows keep ids like "country:GB". All top rows share the content type "category",
        // so their layouts can be reused among one another.
        items(tree.top.size, key = CategorySidebarKeyOf({ "top:" + it.id }, tree.top), contentType = CategorySidebarContentTypeOf({ "category" }, tree.top)) { top(this, it) }
        if (tree.countries.isNotEmpty()) {
            item { Text("Countries", color = LiveColors.fgMute, fontSize = 13.sp, modifier = Modifier.padding(start = 12.dp, top = 12.dp, bottom = 4.dp)) }
            items(tree.countries.size, key = CategorySidebarKeyOf({ it.id }, tree.countries), contentType = CategorySidebarContentTypeOf({ "country" }, tree.countries)) { countries(this, it) }
        }
    }
}

/** Every group of the playlist (hidden ones too) with its long-press menu. */
internal class GroupRail(val groups: List<String>, val content: CategoryRailItemContent)

/** The long-press menu of a channel: play it, or add it to / remove it from the favourites. */
@Composable
internal fun ChannelMenu(channel: EnrichedChannel, isFavorite: Boolean, onPlay: () -> Unit, onToggleFavorite: () -> Unit, onDismiss: () -> Unit) {
    /**
     * Remembered against the favourite flag and both callbacks, so the second label switches
     * between add and remove as soon as isFavorite changes.
     */
    val menuItems = remember(isFavorite, onPlay, onToggleFavorite) {
        listOf(MenuItem("Play", onPlay), MenuItem(if (isFavorite) "Remove from favourites" else "Add to favourites", onToggleFavorite))
    }
    /**
     * The highlighted entry, starting on Play. The same state goes to LiveTvContextMenuKeyHandler,
     * and the rows below read it to paint the accent background.
     */
    val focusedIndex = remember { mutableIntStateOf(0) }
    val focusRequester = remember { FocusRequester() }
    /**
     * Focus is requested once, on first composition, so D-pad keys reach the column's key
     * handlers; a failed request is ignored.
     */
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).clickable(onClick = onDismiss), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(360.dp).background(LiveColors.panel).focusRequester(focusRequester)
                // The held Enter that opened the menu keeps repeating; only a fresh press picks.
                .onPreviewKeyEvent { isEnter(it) && it.nativeKeyEvent.repeatCount > 0 }
                .onKeyEvent(LiveTvContextMenuKeyHandler(menuItems, onDismiss, focusedIndex)).focusable().padding(12.dp)
        ) {
            Text("${channel.number}  ${channel.name}", color = LiveColors.fg, fontWeight = FontWeight.Bold, modifier = Modifier.padding(8.dp))
            // A click runs the entry's action and then dismisses, so both Play and the favourite
            // toggle close the menu.
            menuItems.forEachIndexed { index, entry ->
                Text(
                    entry.label, color = LiveColors.fg,
                    modifier = Modifier.fillMaxWidth()
                        .background(if (index == focusedIndex.intValue) LiveColors.accent.copy(alpha = 0.4f) else Color.Transparent)
                        .clickable { entry.action(); onDismiss() }.padding(horizontal = 12.dp, vertical = 10.dp)
                )
            }
        }
    }
}

/** One channel search result: number, name, group and country; Up on it runs [onFocus] (back to the search box). */
@Composable
fun SearchResultRow(channel: EnrichedChannel, onPick: (EnrichedChannel) -> Unit, onFocus: (() -> Unit)?, modifier: Modifier) {
    // Up is consumed only when onFocus is given; with null, Up moves focus as usual.
    Row(
        modifier.fillMaxWidth()
            .onPreviewKeyEvent {
                if (onFocus != null && it.type == KeyEventType.KeyDown && it.key == Key.DirectionUp) { onFocus(); true } else false
            }
            .clickable { onPick(channel) }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(channel.number.toString(), style = LiveType.numberMono, modifier = Modifier.width(48.dp))
        Column(Modifier.weight(1f)) {
            Text(channel.name, color = LiveColors.fg, fontSize = 16.sp)
            // listOfNotNull drops a missing country. For example, group "UK | News" with country
            // UK and genre News reads "UK | News · UK · News", and a channel with no group and no
            // country reads "Uncategorized · General".
            Text(listOfNotNull(channel.group, channel.country, channel.genre.name).joinToString(" · "), color = LiveColors.fgMute, fontSize = 12.sp)
        }
    }
}

/** Guide of one channel: the running programme with its progress, then what follows. */
@Composable
internal fun GuidePanel(channel: EnrichedChannel?, nowNext: IptvNowNext?, nowMillis: Long, modifier: Modifier = Modifier) {
    Column(modifier.background(LiveColors.panel).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(channel?.let { "Guide · ${it.name}" } ?: "Guide", color = LiveColors.fg, fontWeight = FontWeight.Bold)
        // Without a channel, only the plain "Guide" heading is shown.
        if (channel == null) return@Column
        val now = nowNext?.now
        // Shown only when there is neither a running programme nor an upcoming one; a null nowNext
        // counts as both missing.
        if (now == null && nowNext?.upcoming.isNullOrEmpty()) {
            Text("No guide data", color = LiveColors.fgMute)
            return@Column
        }
        now?.let {
            Text(programSpan(it), color = LiveColors.fg)
            // The length is kept at no less than 1 ms, so a programme with equal or reversed times
            // never divides by zero. For example, 18:00–19:00 at 18:15 gives 0.25, and times
            // outside the programme clamp to 0 or 1.
            val span = (it.endUtcMillis - it.startUtcMillis).coerceAtLeast(1)
            LinearProgressIndicator(progress = { ((nowMillis - it.startUtcMillis).toFloat() / span).coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
            it.desc?.let { d -> Text(d, color = LiveColors.fgMute, fontSize = 12.sp, maxLines = 3) }
        }
        Spacer(Modifier.height(4.dp))
        // At most six upcoming programmes are listed; a null nowNext lists none.
        nowNext?.upcoming.orEmpty().take(6).forEach { Text(programSpan(it), color = LiveColors.fgMute, fontSize = 13.sp) }
    }
}

/**
 * A centred title with an optional detail line and an optional action, whose pair supplies the
 * label text and its click handler.
 */
@Composable
internal fun CenterMessage(title: String, detail: String?, action: Pair<String, () -> Unit>? = null) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, color = LiveColors.fg, fontSize = 20.sp)
            detail?.let { Text(it, color = LiveColors.fgMute) }
            action?.let { (label, onClick) ->
                Text(label, color = LiveColors.accent, modifier = Modifier.clickable(onClick = onClick).padding(12.dp))
            }
        }
    }
}

/**
 * Channel heading and running programme at the top, and a row of clickable text buttons in the
 * order of controls; with no channel the heading reads "Live".
 */
@Composable
internal fun PlayerControls(
    channel: EnrichedChannel?,
    nowNext: IptvNowNext?,
    controls: List<Pair<String, () -> Unit>>,
    modifier: Modifier = Modifier
) {
    Column(modifier.fillMaxHeight().padding(16.dp)) {
        Text(channel?.let { "${it.number}  ${it.name}" } ?: "Live", color = LiveColors.fg, fontSize = 20.sp)
        nowNext?.now?.let { Text(programSpan(it), color = LiveColors.fgMute) }
        // The weighted spacer takes all free height in the full-height column and pushes the
        // buttons to the bottom.
        Spacer(Modifier.weight(1f))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            controls.forEach { (label, onClick) ->
                Text(label, color = LiveColors.fg, modifier = Modifier.background(LiveColors.panel).clickable(onClick = onClick).padding(10.dp))
            }
        }
    }
}
