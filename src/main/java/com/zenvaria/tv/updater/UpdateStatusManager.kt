/*
 * Holds the shared update status in a StateFlow that starts at Idle. It also keeps an in-memory
 * ignored tag, which is lost when the process ends, unlike the stored tag in UpdatePreferences.
 */
package com.zenvaria.tv.updater

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The one update status Home and Settings share, and the tag dismissed for this session. */
@Singleton
class UpdateStatusManager @Inject constructor() {
    private val _status = MutableStateFlow<UpdateStatus>(UpdateStatus.Idle)
    val status: StateFlow<UpdateStatus> = _status.asStateFlow()
    /**
     * A plain var, so reading it does not trigger recomposition and there are no change
     * notifications.
     */
    private var sessionIgnoredTag: String? = null

    fun updateStatus(status: UpdateStatus) {
        _status.value = status
    }

    fun reset() {
        _status.value = UpdateStatus.Idle
    }

    fun getSessionIgnoredTag(): String? = sessionIgnoredTag

    fun setSessionIgnoredTag(tag: String?) {
        sessionIgnoredTag = tag
    }
}
