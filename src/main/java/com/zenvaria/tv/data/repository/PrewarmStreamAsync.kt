/*
 * Wraps one repository prewarm call for a stream so that an exception thrown by it comes back as a
 * failed Result instead of propagating.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.StreamSource

internal class PrewarmStreamAsync(
    private val repository: StreamRepository,
    private val stream: StreamSource,
    private val allowNetworkWarmup: Boolean
) {
    suspend operator fun invoke(): Result<StreamSource> {
        return runCatching {
            repository.prewarmStreamForPlayback(stream, allowNetworkWarmup)
        }
    }
}
