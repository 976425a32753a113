/*
 * Awaits the logo URL lookup and stores the URL for the requesting media only when it is non-null
 * and differs from the one already in state.
 */
package com.zenvaria.tv.ui.screens.details

import com.zenvaria.tv.data.model.MediaType
import kotlinx.coroutines.Deferred

internal suspend fun DetailsViewModel.applyLogo(
    logoDeferred: Deferred<String?>,
    requestMediaId: Int,
    requestMediaType: MediaType
) {
    val logoUrl = runCatching { logoDeferred.await() }.getOrNull()
    if (logoUrl != null && logoUrl != _uiState.value.logoUrl) {
        updateState(requestMediaId, requestMediaType) { it.copy(logoUrl = logoUrl) }
    }
}
