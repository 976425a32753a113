/*
 * Shows the player's track modal, with subtitles grouped by language name. On TV it is a
 * four-column menu driven by the D-pad; on touch devices it is a single list picked by tapping.
 * Remembered state holds the focused column and one cursor per column. Key events move a cursor,
 * switch columns or pick the row under the cursor, and every choice leaves through the passed
 * callbacks, so the modal never changes playback state itself. The language cursor is shifted by
 * one, with 0 standing for "Off", and the subtitle column always lists the subtitles of the
 * language under that cursor.
 */
package com.zenvaria.tv.ui.screens.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvaria.tv.data.model.StreamSource
import com.zenvaria.tv.data.model.Subtitle
import com.zenvaria.tv.util.DeviceType
import com.zenvaria.tv.util.LocalDeviceType

/** Columns of [SubtitleSelectorModal]; languages and subtitles are the subtitle panel's focus values 0 and 1. */
internal const val PANEL_LANGUAGES = 0
/**
 * The numeric values only identify columns; their left-to-right order on screen comes from
 * panelOrder below.
 */
internal const val PANEL_SUBTITLES = 1
internal const val PANEL_AUDIO = 2
internal const val PANEL_SOURCES = 3
/**
 * The TV column order that switchPanel walks through. From PANEL_LANGUAGES, at position 1, RIGHT
 * goes to position 2, PANEL_SUBTITLES, and LEFT goes to PANEL_SOURCES.
 */
private val panelOrder = listOf(PANEL_SOURCES, PANEL_LANGUAGES, PANEL_SUBTITLES, PANEL_AUDIO)

/** Subtitles grouped by language name: each with its subtitles as (id, subtitle) pairs, languages in name order. */
internal fun subtitleLanguages(subtitles: List<Subtitle>): List<Pair<String, List<Pair<String, Subtitle>>>> =
    subtitles.groupBy { getFullLanguageName(it.lang) }.toList().sortedBy { it.first }
        .map { (name, subs) -> name to subs.map { it.id to it } }

/**
 * The player's track modal. On TV four columns driven by the D-pad: the sources, the subtitle
 * languages ("Off" first), the chosen language's subtitles with their match to the playing stream
 * ([streamLabel]), and the audio tracks; it opens on [initialPanel], LEFT/RIGHT move between columns,
 * UP/DOWN within one, ENTER picks, BACK closes. On touch devices the list of [initialPanel] alone.
 * Each column shows [visibleRows] rows of [rowHeight] dp, [panelWidth] dp wide, [spacing] dp apart.
 */
@Composable
fun SubtitleSelectorModal(
    subtitles: List<Subtitle>,
    selectedSubtitle: Subtitle?,
    audioTracks: List<AudioTrackInfo>,
    currentStreamIndex: Int,
    initialPanel: Int,
    visibleRows: Int,
    sources: List<StreamSource>,
    panelWidth: Int,
    rowHeight: Int,
    spacing: Int,
    streamLabel: String,
    onSelectSubtitle: (Subtitle?) -> Unit,
    onSelectAudio: (AudioTrackInfo) -> Unit,
    onSelectSource: (StreamSource) -> Unit,
    onDismiss: () -> Unit,
) {
    // The grouping is recomputed only when the subtitles list changes. The cursors below are
    // remembered without keys, so a new list keeps them, and later reads go through getOrNull and
    // clamping.
    val languages = remember(subtitles) { subtitleLanguages(subtitles) }
    // This is -1 when no group holds a subtitle with the selected id.
    val selectedLanguage = languages.indexOfFirst { (_, subs) -> subs.any { it.second.id == selectedSubtitle?.id } }
    val panel = remember { mutableIntStateOf(initialPanel) }
    // The shift by one turns -1 into 0, the "Off" row, and puts language index 2 on cursor 3,
    // matching the rows of the language column.
    val langIndex = remember { mutableIntStateOf(selectedLanguage + 1) }
    // The selected subtitle's position within its language group, or 0 when there is none.
    val trackIndex = remember { mutableIntStateOf(languages.getOrNull(selectedLanguage)?.second?.indexOfFirst { it.second.id == selectedSubtitle?.id }?.coerceAtLeast(0) ?: 0) }
    val audioIndex = remember { mutableIntStateOf(audioTracks.indexOfFirst { it.isSelected }.coerceAtLeast(0)) }
    // Clamped into the sources list. With no sources the bound (0 - 1) is raised to 0, giving the
    // range 0..0.
    val sourceIndex = remember { mutableIntStateOf(currentStreamIndex.coerceIn(0, (sources.size - 1).coerceAtLeast(0))) }
    // On "Off" (cursor 0), getOrNull(-1) yields null, so the subtitle column is empty.
    val tracks = languages.getOrNull(langIndex.intValue - 1)?.second.orEmpty()
    val focus = remember { FocusRequester() }
    BackHandler(onBack = onDismiss)
    // Focus is requested after the first composition so that the Box's key handler receives D-pad
    // events. A failure to take focus is ignored.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    fun move(delta: Int) {
        when (panel.intValue) {
            // The range is 0..languages.size inclusive because of the "Off" shift; with 3
            // languages the cursor runs 0..3. Changing language resets the subtitle cursor to the
            // top.
            PANEL_LANGUAGES -> { langIndex.intValue = (langIndex.intValue + delta).coerceIn(0, languages.size); trackIndex.intValue = 0 }
            // With no tracks the bound -1 is raised to 0, so the cursor stays at 0.
            PANEL_SUBTITLES -> trackIndex.intValue = (trackIndex.intValue + delta).coerceIn(0, (tracks.size - 1).coerceAtLeast(0))
            PANEL_AUDIO -> audioIndex.intValue = (audioIndex.intValue + delta).coerceIn(0, (audioTracks.size - 1).coerceAtLeast(0))
            PANEL_SOURCES -> sourceIndex.intValue = (sourceIndex.intValue + delta).coerceIn(0, (sources.size - 1).coerceAtLeast(0))
        }
    }

    fun switchPanel(delta: Int) {
        var at = panelOrder.indexOf(panel.intValue) + delta
        // "Off" has no subtitles to step into.
        if (panelOrder.getOrNull(at) == PANEL_SUBTITLES && tracks.isEmpty()) at += delta
        // A position past either end leaves the focused column unchanged.
        panelOrder.getOrNull(at)?.let { panel.intValue = it }
    }

    fun pick() {
        when (panel.intValue) {
            // Only "Off" selects anything here: it clears the subtitle with null. Any other
            // language moves focus into the subtitle column at its first row without choosing a
            // subtitle.
            PANEL_LANGUAGES -> if (langIndex.intValue == 0) onSelectSubtitle(null) else { panel.intValue = PANEL_SUBTITLES; trackIndex.intValue = 0 }
            // getOrNull makes ENTER on an empty column do nothing. pick never calls onDismiss
            // itself.
            PANEL_SUBTITLES -> tracks.getOrNull(trackIndex.intValue)?.let { onSelectSubtitle(it.second) }
            PANEL_AUDIO -> audioTracks.getOrNull(audioIndex.intValue)?.let { AudioTrackClick(onSelectAudio, it)() }
            PANEL_SOURCES -> sources.getOrNull(sourceIndex.intValue)?.let(onSelectSource)
        }
    }

    val isTv = LocalDeviceType.current == DeviceType.TV
    Box(
        Modifier.fillMaxSize().background(Color(0xE0101010)).padding(48.dp).testTag("track_modal")
            .focusRequester(focus)
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Only key-down events are handled. Keys not listed return false so that other
                // handlers can take them.
                when (event.key) {
                    Key.DirectionUp -> move(-1)
                    Key.DirectionDown -> move(1)
                    Key.DirectionLeft -> switchPanel(-1)
                    Key.DirectionRight -> switchPanel(1)
                    Key.Enter, Key.DirectionCenter, Key.NumPadEnter -> pick()
                    // Back is handled here as well as by the BackHandler above, so either path
                    // reaches onDismiss.
                    Key.Back, Key.Escape -> onDismiss()
                    else -> return@onKeyEvent false
                }
                true
            }
            .focusable()
    ) {
        // The touch form gets initialPanel as a fixed choice and ignores the panel state and
        // cursors.
        if (!isTv) {
            TouchTrackList(initialPanel, subtitles, selectedSubtitle, audioTracks, sources, currentStreamIndex, streamLabel, onSelectSubtitle, onSelectAudio, onSelectSource)
            return@Box
        }
        Row(horizontalArrangement = Arrangement.spacedBy(spacing.dp)) {
            // The column height is capped at visibleRows * rowHeight, for example 6 * 56 = 336 dp.
            // The check mark follows currentStreamIndex, the playing source, while the outline
            // follows the cursor.
            TrackColumn("Sources", panelWidth, visibleRows * rowHeight, sourceIndex.intValue) {
                items(sources.size) { i ->
                    val s = sources[i]
                    TrackMenuItem(
                        s.quality.ifBlank { "Source ${i + 1}" }, s.source.lineSequence().firstOrNull(), i == currentStreamIndex,
                        panel.intValue == PANEL_SOURCES && sourceIndex.intValue == i, { onSelectSource(s) }, s.size,
                    )
                }
            }
            // Because "Off" is row 0 and the languages follow it, langIndex is directly the row to
            // keep scrolled into view.
            TrackColumn("Subtitles", panelWidth, visibleRows * rowHeight, langIndex.intValue) {
                item(key = "off") { LangPanelItem("Off", 0, panel.intValue == PANEL_LANGUAGES && langIndex.intValue == 0, langIndex.intValue == 0, selectedSubtitle == null) }
                val langKey = LangItemsKeyLambda({ _, item -> (item as Pair<*, *>).first ?: "" }, languages)
                val langRow = LangItemsContentLambda(languages, panel.intValue, langIndex.intValue, selectedSubtitle)
                items(languages.size, key = { langKey(it) ?: it }, contentType = LangItemsTypeLambda(languages)) { langRow(this, it) }
            }
            // The title is the name of the language under the cursor, or "—" on "Off".
            TrackColumn(languages.getOrNull(langIndex.intValue - 1)?.first ?: "—", panelWidth, visibleRows * rowHeight, trackIndex.intValue) {
                // Keys join the row index with the subtitle id, so two subtitles with the same id
                // still get distinct keys.
                val trackKey = SubtitleItemsKeyLambda({ i, item -> "$i:${(item as Pair<*, *>).first}" }, tracks)
                val trackRow = SubtitleItemsContentLambda(tracks, streamLabel, selectedSubtitle, panel.intValue, trackIndex.intValue)
                // When the key lambda gives null, the row index is used as the key.
                items(tracks.size, key = { trackKey(it) ?: it }, contentType = SubtitleItemsTypeLambda(tracks)) { trackRow(this, it) }
            }
            TrackColumn("Audio", panelWidth, visibleRows * rowHeight, audioIndex.intValue) {
                // Audio keys also join the index and the label, since labels can repeat.
                val audioKey = TrackItemsKeyLambda({ i, item -> "$i:${(item as AudioTrackInfo).label}" }, audioTracks)
                items(audioTracks.size, key = { audioKey(it) ?: it }, contentType = TrackItemsTypeLambda(audioTracks)) { i ->
                    val track = audioTracks[i]
                    TrackMenuItem(
                        track.label, track.language?.let(::getFullLanguageName), track.isSelected,
                        panel.intValue == PANEL_AUDIO && audioIndex.intValue == i, AudioTrackClick(onSelectAudio, track),
                    )
                }
            }
        }
    }
}

/** One titled column of the TV modal, kept scrolled to its focused row. */
@Composable
private fun TrackColumn(title: String, width: Int, maxHeight: Int, focusedRow: Int, content: androidx.compose.foundation.lazy.LazyListScope.() -> Unit) {
    val state: LazyListState = rememberLazyListState()
    // Keeps the focused row third from the top once it is past row 2: focusedRow 5 scrolls to item
    // 3, while rows 0 to 2 leave the list at the top. This runs again on every change of
    // focusedRow.
    LaunchedEffect(focusedRow) { state.scrollToItem((focusedRow - 2).coerceAtLeast(0)) }
    Column(Modifier.width(width.dp)) {
        Text(title, color = Color.White, fontSize = 18.sp, modifier = Modifier.padding(bottom = 8.dp))
        // heightIn only sets a maximum, so a short list takes just the height it needs.
        LazyColumn(state = state, modifier = Modifier.heightIn(max = maxHeight.dp), content = content)
    }
}

/** The touch form: the list of one column, picked by tapping. */
@Composable
private fun TouchTrackList(
    panel: Int, subtitles: List<Subtitle>, selectedSubtitle: Subtitle?, audioTracks: List<AudioTrackInfo>,
    sources: List<StreamSource>, currentStreamIndex: Int, streamLabel: String,
    onSelectSubtitle: (Subtitle?) -> Unit, onSelectAudio: (AudioTrackInfo) -> Unit, onSelectSource: (StreamSource) -> Unit,
) {
    LazyColumn {
        when (panel) {
            PANEL_SOURCES -> items(sources.size) { i ->
                val s = sources[i]
                // Touch rows are never drawn as focused. The tap handler calls onSelectSource
                // directly.
                TrackMenuItem(s.quality.ifBlank { "Source ${i + 1}" }, s.source.lineSequence().firstOrNull(), i == currentStreamIndex, false, { onSelectSource(s) }, s.size)
            }
            PANEL_AUDIO -> items(audioTracks.size) { i ->
                TrackMenuItem(audioTracks[i].label, null, audioTracks[i].isSelected, false, AudioTrackClick(onSelectAudio, audioTracks[i]))
            }
            else -> {
                // Rows count "Off" as 0, so row 0 gives getOrNull(-1), which is null and clears
                // the subtitle, and row i + 1 gives subtitles[i].
                val onSelect: (Int) -> Unit = { index -> onSelectSubtitle(subtitles.getOrNull(index - 1)) }
                item { MobileTrackItem("Off", null, selectedSubtitle == null) { onSelect(0) } }
                // Unlike the TV form, this list is not grouped by language: subtitles appear in
                // the order given, one item each.
                subtitles.forEachIndexed { i, sub -> item { SubtitleItemContent(streamLabel, sub, selectedSubtitle, onSelect, i)(this) } }
            }
        }
    }
}

/** The compiled call form of [SubtitleSelectorModal] that [subtitleSelectorModalRestart] makes; the masks are Compose's bookkeeping. */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun SubtitleSelectorModal(
    subtitles: List<*>, selectedSubtitle: Subtitle, audioTracks: List<*>, currentStreamIndex: Int, initialPanel: Int, visibleRows: Int,
    sources: List<*>, panelWidth: Int, rowHeight: Int, spacing: Int, streamLabel: String,
    onSelectSubtitle: (Any?) -> Unit, onSelectAudio: (Any?) -> Unit, onSelectSource: (Any?) -> Unit, onDismiss: () -> Unit,
    changed: Int, changed1: Int, default: Int, composer: Composer, force: Int,
): Any? {
    val content: @Composable () -> Unit = {
        SubtitleSelectorModal(
            subtitles as List<Subtitle>, selectedSubtitle, audioTracks as List<AudioTrackInfo>, currentStreamIndex, initialPanel, visibleRows,
            sources as List<StreamSource>, panelWidth, rowHeight, spacing, streamLabel, onSelectSubtitle, onSelectAudio, onSelectSource, onDismiss,
        )
    }
    (content as Function2<Composer, Int, Any?>).invoke(composer, force)
    return Unit
}
