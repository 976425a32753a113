package com.zenvaria.tv.ui.screens.episeerr

import androidx.lifecycle.ViewModel
import com.zenvaria.tv.data.repository.EpiseerrRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Minimal: what DiscoverScreen reads to open the rule picker. */
@HiltViewModel
class RulePickerViewModel @Inject constructor(
    val episeerrRepository: EpiseerrRepository,
) : ViewModel() {
    val syncServerUrl: StateFlow<String> = MutableStateFlow("")
    val episeerrUrl: StateFlow<String> = MutableStateFlow("")
}
