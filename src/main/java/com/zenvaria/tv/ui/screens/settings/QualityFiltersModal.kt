/*
 * Shows a quality-filter manager as a dimmed full-screen overlay that switches between two views
 * on the `editing` state: the filter list with its Close and Add Filter footer, and the editor for
 * one filter. The list view keeps its D-pad selection in four remembered states.
 * QualityFiltersModalKeyHandler moves those states, and QualityFiltersItemContent draws the row
 * highlight from them. Add and Edit only set `editing`. The editor reports back through onSave,
 * and a true result or a dismiss clears `editing`, so the list returns and takes focus again.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.zenvaria.tv.data.model.QualityFilterConfig
import com.zenvaria.tv.ui.theme.ZenvariaTypography
import com.zenvaria.tv.ui.theme.backgroundElevated
import com.zenvaria.tv.ui.theme.textPrimary
import com.zenvaria.tv.ui.theme.textSecondary

/**
 * The quality-filter list (toggle, edit, delete per filter; Close and Add below) and, over it,
 * the editor of one filter. Keys go through QualityFiltersModalKeyHandler and the editor's own
 * handler; chips are clickable for touch.
 */
@Composable
internal fun QualityFiltersModal(
    filters: List<QualityFilterConfig>,
    onToggle: (String) -> Unit,
    onDelete: (String) -> Unit,
    onSave: (id: String?, deviceName: String, regexPattern: String) -> Boolean,
    onDismiss: () -> Unit,
) {
    // With no filters there is no row to select, so the footer starts with the selection and index
    // 1 (Add Filter) chosen. Otherwise the first row is selected, and the footer index starts at 0
    // (Close).
    val isFooterFocused = remember { mutableStateOf(filters.isEmpty()) }
    val selectedFilterIndex = remember { mutableIntStateOf(0) }
    val selectedFooterAction = remember { mutableIntStateOf(if (filters.isEmpty()) 1 else 0) }
    val selectedFilterAction = remember { mutableIntStateOf(0) }
    // The filter being edited: null while the list shows, an id-less filter for a new one.
    val editing = remember { mutableStateOf<QualityFilterConfig?>(null) }
    val listFocusRequester = remember { FocusRequester() }
    // A blank id marks a filter that does not exist yet; on save that blank id is sent as null.
    val onAdd = { editing.value = QualityFilterConfig(id = "", deviceName = "", regexPattern = "") }
    val onEdit: (QualityFilterConfig) -> Unit = { editing.value = it }
    // The handler is rebuilt only when the filter list or onDismiss changes. The onAdd and onEdit
    // lambdas it keeps from that build still write the same remembered `editing` state.
    val handler = remember(filters, onDismiss) {
        QualityFiltersModalKeyHandler(
            onDismiss = onDismiss,
            hasFilters = filters.isNotEmpty(),
            filters = filters,
            onAdd = onAdd,
            onToggle = onToggle,
            onEdit = onEdit,
            onDelete = onDelete,
            isFooterFocusedState = isFooterFocused,
            selectedFilterIndex = selectedFilterIndex,
            selectedFooterAction = selectedFooterAction,
            selectedFilterAction = selectedFilterAction,
        )
    }
    // Gets the same selection states as the key handler, so a row's highlight follows the
    // handler's moves without any Compose focus on the row.
    val rowContent = QualityFiltersItemContent(
        filters, onToggle, onEdit, onDelete, isFooterFocused, selectedFilterIndex, selectedFilterAction,
    )
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f)).testTag("quality_filters_modal"),
        contentAlignment = Alignment.Center,
    ) {
        if (editing.value == null) {
            // This sits inside the list branch, so it runs again each time the list comes back
            // after the editor closes, returning key focus to the Column.
            LaunchedEffect(Unit) { runCatching { listFocusRequester.requestFocus() } }
            // The Column itself is the focus target, and its preview handler sees every key before
            // any child does. The rows and chips therefore take no Compose focus and only show the
            // handler's selection.
            Column(
                modifier = Modifier
                    .widthIn(max = 640.dp)
                    .fillMaxWidth(0.9f)
                    .background(backgroundElevated, RoundedCornerShape(16.dp))
                    .padding(24.dp)
                    .focusRequester(listFocusRequester)
                    .focusable()
                    .onPreviewKeyEvent(handler),
            ) {
                Text(text = "Quality Filters", style = ZenvariaTypography.sectionTitle, color = textPrimary)
                Text(
                    text = "Sources whose name matches a filter's regex are hidden on that device.",
                    style = ZenvariaTypography.caption,
                    color = textSecondary,
                )
                Spacer(modifier = Modifier.height(12.dp))
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                    // Filter ids are the item keys, so they must be unique within the list,
                    // because LazyColumn rejects duplicate keys.
                    items(filters.size, key = { filters[it].id }) { index -> rowContent.invoke(this, index) }
                }
                Spacer(modifier = Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // A chip is highlighted only while the footer has the selection and its index
                    // matches: 0 is Close and 1 is Add Filter.
                    SettingsChip("Close", true, onDismiss, isFooterFocused.value && selectedFooterAction.intValue == 0, Modifier.weight(1f))
                    SettingsChip("Add Filter", true, onAdd, isFooterFocused.value && selectedFooterAction.intValue == 1, Modifier.weight(1f))
                }
            }
        } else {
            // This is non-null here because the branch is taken only when `editing` holds a
            // filter.
            val filter = editing.value!!
            // Keyed by the filter, so the drafts start from the opened filter's values and are not
            // carried over to a different filter.
            val deviceName = remember(filter) { mutableStateOf(filter.deviceName) }
            val regexPattern = remember(filter) { mutableStateOf(filter.regexPattern) }
            val modalFocusRequester = remember { FocusRequester() }
            // Focus moves into the editor when it opens, and again if it switches to a different
            // filter.
            LaunchedEffect(filter) { runCatching { modalFocusRequester.requestFocus() } }
            // The editor closes on save only when onSave returns true, so a rejected save keeps
            // the drafts on screen. A blank id is passed as null, which asks for a new filter
            // rather than an update.
            QualityFilterEditorModalContent(
                modalFocusRequester = modalFocusRequester,
                onDismiss = { editing.value = null },
                regexPattern = regexPattern.value,
                onSave = {
                    if (onSave(filter.id.ifBlank { null }, deviceName.value, regexPattern.value)) editing.value = null
                },
                totalItems = 4,
                deviceNameRequester = remember { FocusRequester() },
                regexPatternRequester = remember { FocusRequester() },
                focusedIndexState = remember { mutableIntStateOf(0) },
                title = if (filter.id.isBlank()) "Add Quality Filter" else "Edit Quality Filter",
                deviceName = deviceName.value,
                onDeviceNameChange = { deviceName.value = it },
                onRegexPatternChange = { regexPattern.value = it },
            )
        }
    }
}
