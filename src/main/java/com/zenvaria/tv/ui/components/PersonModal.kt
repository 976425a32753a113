/*
 * Shows a person over the current screen: the name, or a loading or not-found line, and, once
 * details exist, a lazy row of known-for cells. The highlighted cell index lives in remembered
 * state keyed on the person's id. The cell borders read it, and PersonModalKeyHandler receives it
 * along with the person and both callbacks. KnownForItemContent draws each cell, KnownForItemKey
 * and KnownForItemContentType supply its key and content type, and focus is requested after the
 * first composition.
 */
package com.zenvaria.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.model.PersonDetails
import com.zenvaria.tv.ui.skin.resolveFocusBorderColor
import com.zenvaria.tv.ui.theme.TextPrimary
import com.zenvaria.tv.ui.theme.TextSecondary

/**
 * A person over the current screen: their name and the titles they are known for. D-pad left/right
 * walks the known-for row, Enter or a tap opens a title, Back closes.
 */
@Composable
fun PersonModal(
    person: PersonDetails?,
    isLoading: Boolean,
    onClose: () -> Unit,
    onMediaClick: (MediaType, Int) -> Unit,
) {
    // Keyed on the id, so a new person, or the change from null to a loaded person, resets the
    // highlight to the first cell; for example, null and then 42 are different keys.
    val focusedKnownForIndex = remember(person?.id) { mutableIntStateOf(0) }
    val focusRequester = remember { FocusRequester() }
    // No person gives an empty row.
    val knownFor = person?.knownFor.orEmpty()
    // The whole screen is the focus target and key receiver; focusRequester and onKeyEvent come
    // before focusable so they apply to it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xE6000000))
            .testTag("person_modal")
            .focusRequester(focusRequester)
            .onKeyEvent(PersonModalKeyHandler(onClose, person, focusedKnownForIndex, onMediaClick))
            .focusable(),
        contentAlignment = Alignment.Center,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(48.dp)) {
            // A person shows their name; without one, isLoading picks the loading line and
            // otherwise Not found shows.
            Text(person?.name ?: if (isLoading) "Loading…" else "Not found", color = TextPrimary, fontSize = 32.sp)
            Spacer(Modifier.height(16.dp))
            // The header shows for any loaded person, even one with an empty known-for list.
            if (person != null) {
                Text("Known for", color = TextSecondary, fontSize = 18.sp)
                Spacer(Modifier.height(8.dp))
                val content = KnownForItemContent(knownFor, onMediaClick)
                LazyRow(contentPadding = PaddingValues(end = 24.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Each key is the media type's string form, an underscore and the id, so a
                    // title listed twice with the same type and id would give a duplicate key,
                    // which a lazy list rejects.
                    items(
                        knownFor.size,
                        key = KnownForItemKey({ _, item -> "${item.mediaType}_${item.id}" }, knownFor),
                        contentType = KnownForItemContentType(knownFor),
                    ) { index ->
                        Box(
                            modifier = Modifier.border(
                                2.dp,
                                if (index == focusedKnownForIndex.intValue) resolveFocusBorderColor(Color.White) else Color.Transparent,
                                RoundedCornerShape(8.dp),
                            ),
                        ) { with(content) { invoke(index) } }
                    }
                }
            }
        }
    }
    // Runs once after the first composition, when the requester is attached; a failed request is
    // swallowed.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
}
