/*
 * Copies each emitted cloud-sync status into the model's UI state, replacing only the
 * cloudSyncStatus field through copy.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.repository.CloudSyncStatus
import kotlinx.coroutines.flow.FlowCollector

/** Mirrors cloud-sync status into Home UI state. */
internal class CloudSyncStatusCollector(private val model: HomeViewModel) : FlowCollector<CloudSyncStatus> {
    override suspend fun emit(status: CloudSyncStatus) {
        model._uiState.value = model._uiState.value.copy(cloudSyncStatus = status)
    }
}
