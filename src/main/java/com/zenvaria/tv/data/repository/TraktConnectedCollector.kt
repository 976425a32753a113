/*
 * Turns each Preferences value into true or false, depending on whether a Trakt access token is
 * stored.
 */
package com.zenvaria.tv.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TraktConnectedCollector<T>(
    private val collector: FlowCollector<Boolean>,
    private val repository: TraktRepository
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any T that is not Preferences fails here with a ClassCastException.
        val prefs = value as Preferences
        collector.emit(prefs[repository.accessTokenKey()] != null)
    }
}
