/*
 * Exposes the two server URL settings as state that always holds a string, along with the
 * repository that the rule picker screen uses. Both URLs are read from the same settings
 * DataStore.
 */
package com.zenvaria.tv.ui.screens.episeerr

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenvaria.tv.data.repository.EPISEERR_URL_KEY
import com.zenvaria.tv.data.repository.EpiseerrRepository
import com.zenvaria.tv.data.repository.SYNC_SERVER_URL_KEY
import com.zenvaria.tv.util.settingsDataStore
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** What the rule picker needs: the Episeerr repository and the sync-server and Episeerr URLs of the settings. */
@HiltViewModel
class RulePickerViewModel @Inject constructor(
    @ApplicationContext context: Context,
    val episeerrRepository: EpiseerrRepository,
) : ViewModel() {
    private val settings = context.settingsDataStore.data

    /**
     * Eagerly starts collecting as soon as the view model is created and keeps going for its whole
     * life; before the first read, and when the key is missing, the value is empty.
     */
    val syncServerUrl: StateFlow<String> =
        settings.map { it[SYNC_SERVER_URL_KEY].orEmpty() }.stateIn(viewModelScope, SharingStarted.Eagerly, "")

    /**
     * Follows the same rules as syncServerUrl, but for the Episeerr key.
     */
    val episeerrUrl: StateFlow<String> =
        settings.map { it[EPISEERR_URL_KEY].orEmpty() }.stateIn(viewModelScope, SharingStarted.Eagerly, "")
}
