/*
 * Shows a full-screen source picker, with tab labels on the left and the selected tab's sources on
 * the right. StreamPicker derives the tabs from the sources' addon ids and keeps the focus zone,
 * the focused and selected tab, and the focused source in remembered state. It passes all of this,
 * with the filtered list, to StreamKeyHandler, while the rows read the same state for their
 * outline and colour. presentSource turns each source into the two text lines the cards show.
 * Phones get touch cards through StreamItemContent, and other devices get StreamSourceItem rows
 * driven by the focused index.
 */
package com.zenvaria.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.zenvaria.tv.data.model.StreamSource
import com.zenvaria.tv.ui.skin.resolveFocusBorderColor
import com.zenvaria.tv.ui.theme.TextPrimary
import com.zenvaria.tv.ui.theme.TextSecondary
import com.zenvaria.tv.util.DeviceType
import com.zenvaria.tv.util.LocalDeviceType

/** How a source is shown: its title line, quality, size and where it comes from. */
data class SourcePresentation(val title: String, val quality: String, val size: String?, val origin: String)

/**
 * The title is the first line of source, or the addon id when that line is blank; for example, a
 * two-line source gives just its first line, and an empty source gives the addon id.
 */
fun presentSource(stream: StreamSource): SourcePresentation = SourcePresentation(
    title = stream.source.lineSequence().firstOrNull().orEmpty().ifBlank { stream.addonId },
    quality = stream.quality,
    size = stream.size,
    origin = stream.addonId,
)

@Composable
private fun StreamCardText(presentation: SourcePresentation) {
    Column(modifier = Modifier.padding(12.dp)) {
        // Blank parts are dropped before joining: quality 1080p and title Foo give 1080p  Foo, and
        // a blank quality leaves just Foo.
        Text(listOf(presentation.quality, presentation.title).filter { it.isNotBlank() }.joinToString("  "), color = TextPrimary, fontSize = 16.sp)
        // A null size is dropped, then any blank part: size 2 GB from addon x gives 2 GB · x, and
        // no size gives just x.
        Text(listOfNotNull(presentation.size, presentation.origin).filter { it.isNotBlank() }.joinToString(" · "), color = TextSecondary, fontSize = 13.sp)
    }
}

/** A source card of the TV picker: outlined while focused, tinted while selected. */
@Composable
fun GlassyStreamCard(presentation: SourcePresentation, isFocused: Boolean, isSelected: Boolean, onClick: () -> Unit) {
    // Focus draws the outline and selection the brighter fill; both can show at once.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .border(2.dp, if (isFocused) resolveFocusBorderColor(Color.White) else Color.Transparent, RoundedCornerShape(10.dp))
            .background(if (isSelected) Color(0x40FFFFFF) else Color(0x1AFFFFFF), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick),
    ) { StreamCardText(presentation) }
}

/** A source card of the touch picker. */
@Composable
fun MobileStreamCard(presentation: SourcePresentation, isSelected: Boolean, onClick: () -> Unit) {
    // The same card without a focus outline, for touch use.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isSelected) Color(0x40FFFFFF) else Color(0x1AFFFFFF), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick),
    ) { StreamCardText(presentation) }
}

/**
 * The source picker over the details screen: tabs (all sources, then one per addon) on the left, the
 * tab's sources on the right, driven by the D-pad ([StreamKeyHandler]), as touch cards on a phone; "No streams found" when the
 * search ended empty.
 */
@Composable
fun StreamPicker(
    streams: List<StreamSource>,
    isLoading: Boolean,
    selectedStream: StreamSource?,
    onSelect: (StreamSource) -> Unit,
    onClose: () -> Unit,
) {
    // All comes first, then each non-blank addon id once, in first-seen order; addon ids a, b, a
    // and blank give All, a, b. Sources with a blank id appear only under All.
    val tabLabels = remember(streams) { listOf("All") + streams.map { it.addonId }.filter { it.isNotBlank() }.distinct() }
    // The tab outline shows only while this holds tabs; the zone starts in the sources.
    val focusZone = remember { mutableStateOf("streams") }
    val focusedTabIndex = remember { mutableIntStateOf(0) }
    val selectedTabIndex = remember { mutableIntStateOf(0) }
    val focusedIndex = remember { mutableIntStateOf(0) }
    // getOrElse returns All when the selected index is past the end of the labels, instead of
    // throwing.
    val tab = tabLabels.getOrElse(selectedTabIndex.intValue) { "All" }
    // Tab 0 shows every source unfiltered; any other tab keeps the sources whose addonId equals
    // its label.
    val flatStreams = if (selectedTabIndex.intValue == 0) streams else streams.filter { it.addonId == tab }
    val focusRequester = remember { FocusRequester() }
    // Only a phone gets touch cards; every other device type uses the D-pad rows.
    val isTouch = LocalDeviceType.current == DeviceType.PHONE
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xF0101010))
            .testTag("stream_picker")
            .focusRequester(focusRequester)
            .onKeyEvent(StreamKeyHandler(onClose, tabLabels, flatStreams, focusZone, focusedTabIndex, selectedTabIndex, focusedIndex, onSelect))
            .focusable()
            .padding(32.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        Column(modifier = Modifier.width(220.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Sources", color = TextPrimary, fontSize = 24.sp)
            tabLabels.forEachIndexed { index, label ->
                val focused = focusZone.value == "tabs" && focusedTabIndex.intValue == index
                // A selected tab is drawn brighter; a tap selects and focuses it and moves the
                // source focus back to the first row.
                Text(
                    label,
                    color = if (index == selectedTabIndex.intValue) TextPrimary else TextSecondary,
                    fontSize = 16.sp,
                    modifier = Modifier
                        .border(2.dp, if (focused) resolveFocusBorderColor(Color.White) else Color.Transparent, RoundedCornerShape(6.dp))
                        .clickable { selectedTabIndex.intValue = index; focusedTabIndex.intValue = index; focusedIndex.intValue = 0 }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }
        Box(modifier = Modifier.fillMaxSize()) {
            when {
                // Sources take precedence over isLoading, so found sources show while the search
                // still runs; the status texts appear only when the tab's list is empty.
                flatStreams.isNotEmpty() && isTouch -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    val content = StreamItemContent(flatStreams, selectedStream, onSelect)
                    items(flatStreams.size) { index -> with(content) { invoke(index) } }
                }
                flatStreams.isNotEmpty() -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each row gets a fresh StreamSourceItem with the shared focusedIndex.
                    items(flatStreams.size) { index ->
                        val item = StreamSourceItem(flatStreams[index], index, selectedStream, onSelect, focusedIndex)
                        with(item) { invoke() }
                    }
                }
                isLoading -> Text("Searching for sources…", color = TextSecondary, fontSize = 18.sp)
                else -> Text("No streams found", color = TextSecondary, fontSize = 18.sp)
            }
        }
    }
    // Focus is requested once after the first composition; a failed request is swallowed.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
}
