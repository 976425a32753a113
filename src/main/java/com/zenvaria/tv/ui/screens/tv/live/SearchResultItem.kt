/*
 * Renders one search result row and wires focus only for the row whose channel is first in the
 * current results: it attaches firstResultFocus and passes a FocusRequestAction built on
 * focusRequester.
 */
package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

@Composable
internal fun SearchResultItem(
    itemScope: LazyItemScope,
    index: Int,
    items: List<EnrichedChannel>,
    firstResultFocus: FocusRequester,
    onPick: (EnrichedChannel) -> Unit,
    results: MutableState<List<EnrichedChannel>>,
    focusRequester: FocusRequester
) {
    // index must lie within items, or this lookup throws.
    val ch = items[index]
    val currentResults = results.value
    // The first row is found by id against results.value, not by index; an empty results list
    // leaves every row without focus hooks.
    val firstChannel = if (currentResults.isNotEmpty() && ch.id == currentResults.first().id) ch else null
    val focusMod = if (firstChannel != null) Modifier.focusRequester(firstResultFocus) else Modifier
    val latestResults = results.value
    val firstMatch = if (latestResults.isNotEmpty() && ch.id == latestResults.first().id) ch else null
    // remember keyed on itemScope reuses one action while that scope stays the same.
    val onFocus = if (firstMatch != null) remember(itemScope) { FocusRequestAction(itemScope, focusRequester) } else null
    SearchResultRow(ch, onPick, onFocus, focusMod)
}
