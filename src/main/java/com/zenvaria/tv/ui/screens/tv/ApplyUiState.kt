/*
 * Builds prepared channel content from the state, then switches to the main dispatcher to copy its
 * lookup and groups into the UI state.
 */
package com.zenvaria.tv.ui.screens.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun TvViewModel.applyUiState(state: TvUiState, guideRevision: Long) {
    val content = state.setPreparedContent()
    withContext(Dispatchers.Main.immediate) {
        // A changed revision means this content is stale, so it is dropped.
        if (guideRevision != preparedContentRevision) return@withContext
        _uiState.value = _uiState.value.copy(
            channelLookup = content.channelLookup,
            groups = content.groups,
            channelsByGroup = content.channelsByGroup
        )
    }
}
