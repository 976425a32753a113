/*
 * Starts one prewarm job per usable stream, all in the caller's scope, then waits for every job
 * and returns their results in input order.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.StreamSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class PrewarmStreamsForPlayback(
    private val streams: List<StreamSource>,
    private val limit: Int,
    private val repository: StreamRepository,
    private val allowNetworkWarmup: Boolean
) {
    suspend operator fun invoke(scope: CoroutineScope): List<Result<StreamSource>> {
        // Only streams with a non-blank url count, and a negative limit becomes zero, so nothing
        // is warmed. Example: limit 2 over urls [blank, a, b, c] picks a and b.
        val candidates = streams
            .asSequence()
            .filter { !it.url.isNullOrBlank() }
            .take(limit.coerceAtLeast(0))

        // toList forces the lazy sequence, so every async starts before the first await.
        val warmups = candidates.map { stream ->
            scope.async {
                PrewarmStreamAsync(
                    repository = repository,
                    stream = stream,
                    allowNetworkWarmup = allowNetworkWarmup
                )()
            }
        }.toList()

        return warmups.awaitAll()
    }
}
