/*
 * Exposes a Preferences stream as a Boolean stream that reports whether the Trakt access token key
 * is present.
 */
package com.zenvaria.tv.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TraktConnectedFlow(
    private val upstream: Flow<Preferences>,
    private val repository: TraktRepository
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // The upstream is only read when this flow is collected.
        upstream.collect(TraktConnectedCollector(collector, repository))
    }
}
