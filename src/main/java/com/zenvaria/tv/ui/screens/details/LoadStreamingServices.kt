/*
 * After a short pause, looks up streaming services for the title in the device's region and maps
 * them into UI entries, unless the state has moved to another item.
 */
package com.zenvaria.tv.ui.screens.details

import com.zenvaria.tv.data.model.MediaType
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun DetailsViewModel.loadStreamingServices(
    mediaType: MediaType,
    mediaId: Int,
    requestMediaId: Int,
    requestMediaType: MediaType
) {
    // Short pause before looking up where the title can be streamed.
    delay(260)
    // The region comes from the default locale's country at the time of the call.
    val region = Locale.getDefault().country
    // On failure the state stays as it was; on success the region stored is the one the lookup
    // returns, not the one requested.
    runCatching { mediaRepository.getStreamingServices(mediaType, mediaId, region) }
        .onSuccess { lookup ->
            _uiState.update { ui ->
                ui.copyIfSameItem(requestMediaId, requestMediaType) {
                    copy(
                        streamingServices = lookup.services.map {
                            StreamingServiceUi(
                                name = it.name,
                                logoUrl = it.logoUrl
                            )
                        },
                        streamingRegionCode = lookup.region
                    )
                }
            }
        }
}
