/*
 * Writes one fixed hidden flag under the shared WATCHLIST_HIDDEN_KEY constant; it is a plain class
 * with operator invoke.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.zenvaria.tv.data.repository.WATCHLIST_HIDDEN_KEY

internal class SetWatchlistHiddenEdit(
    private val hidden: Boolean
) {
    suspend operator fun invoke(prefs: MutablePreferences) { prefs[WATCHLIST_HIDDEN_KEY] = hidden }
}
