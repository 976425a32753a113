/*
 * Resolves one source's refs with its budget from sourceBudgets[index]; any exception, even an
 * out-of-range index, becomes an empty list instead of propagating.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.CollectionSourceConfig
import com.zenvaria.tv.data.model.MediaType

internal suspend inline fun resolveCollectionSourceRefsSafely(
    repository: MediaRepository,
    config: CollectionSourceConfig,
    sourceBudgets: List<Int>,
    index: Int
): List<Pair<MediaType, Int>> = runCatching {
    repository.resolveCollectionSourceRefs(config, 0, sourceBudgets[index])
}.getOrDefault(emptyList())
