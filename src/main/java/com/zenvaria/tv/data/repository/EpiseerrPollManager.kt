package com.zenvaria.tv.data.repository

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

/**
 * TMDB ids (as strings) with an Episeerr request still pending; cards show them as pending.
 * Episeerr is polled while someone collects [pendingIds].
 */
@Singleton
class EpiseerrPollManager @Inject constructor(private val episeerrRepository: EpiseerrRepository) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val pendingIds: StateFlow<Set<String>> = flow {
        while (true) {
            emit(episeerrRepository.getPendingRequests().mapNotNull { it.tmdbId }.toSet())
            delay(POLL_INTERVAL_MS)
        }
    }.stateIn(scope, SharingStarted.WhileSubscribed(), emptySet())

    private companion object {
        const val POLL_INTERVAL_MS = 30_000L
    }
}
