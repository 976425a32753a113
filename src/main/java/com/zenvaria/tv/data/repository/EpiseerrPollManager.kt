package com.zenvaria.tv.data.repository

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** TMDB ids (as strings) with an Episeerr request still pending; cards show them as pending. */
@Singleton
class EpiseerrPollManager @Inject constructor() {
    private val _pendingIds = MutableStateFlow<Set<String>>(emptySet())
    val pendingIds: StateFlow<Set<String>> = _pendingIds.asStateFlow()
}
