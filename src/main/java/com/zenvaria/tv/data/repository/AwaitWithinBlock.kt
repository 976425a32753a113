package com.zenvaria.tv.data.repository

import kotlinx.coroutines.Deferred

/** Body of awaitWithin: waits for the deferred to complete, then reads its result safely. */
internal class AwaitWithinBlock(
    private val deferred: Deferred<*>,
    private val repository: IptvRepository
) {
    suspend fun run(): Any? {
        // join waits without rethrowing the deferred's failure; awaitSafely then reads the result.
        deferred.join()
        return repository.awaitSafely(deferred)
    }
}
