/*
 * Keeps all profile-screen state in one MutableStateFlow of ProfileUiState, which each method
 * replaces with a copy. Construction starts three viewModelScope jobs: collectors for the profile
 * list and the active profile, and a cloud pull when no profiles exist locally. Dialog setters
 * change only the draft fields. save validates the name, then either updates the edited profile or
 * creates one and pushes to the cloud. selectProfile switches the active profile and launches
 * delayed work.
 */
package com.zenvaria.tv.ui.screens.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenvaria.tv.data.model.Profile
import com.zenvaria.tv.data.model.ProfileColors
import com.zenvaria.tv.data.repository.CloudSyncRepository
import com.zenvaria.tv.data.repository.IptvRepository
import com.zenvaria.tv.data.repository.ProfileAvatarImageManager
import com.zenvaria.tv.data.repository.ProfileManager
import com.zenvaria.tv.data.repository.ProfileRepository
import com.zenvaria.tv.data.repository.TraktRepository
import com.zenvaria.tv.data.repository.WatchHistoryRepository
import com.zenvaria.tv.data.repository.WatchlistRepository
import com.zenvaria.tv.ui.components.ToastType
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * isCreating and editingProfile together drive the dialog, and the draft fields hold its input
 * until save.
 */
data class ProfileUiState(
    val profile: Profile? = null,
    val profiles: List<Profile> = emptyList(),
    /** Open dialog: creating a new profile (editingProfile stays null). */
    val isCreating: Boolean = false,
    val editingProfile: Profile? = null,
    val newProfileName: String = "",
    val selectedColorIndex: Int = 0,
    val selectedAvatarId: Int = 0,
    val selectedAvatarImageUri: String? = null,
    val useCustomAvatarImage: Boolean = false,
    val toast: Pair<String, ToastType>? = null,
)

@HiltViewModel
class ProfileViewModel @Inject constructor(
    val profileRepository: ProfileRepository,
    val profileManager: ProfileManager,
    val traktRepository: TraktRepository,
    val watchHistoryRepository: WatchHistoryRepository,
    val watchlistRepository: WatchlistRepository,
    val iptvRepository: IptvRepository,
    val cloudSyncRepository: CloudSyncRepository,
    val profileAvatarImageManager: ProfileAvatarImageManager,
) : ViewModel() {
    /**
     * This flow is public and mutable, so the screen clears toasts by writing it directly.
     */
    val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch { profileRepository.profiles.collect(ProfilesUpdateCollector(this@ProfileViewModel)) }
        // filterNotNull drops null emissions, so a cleared active profile never reaches the
        // collector.
        viewModelScope.launch { profileRepository.activeProfile.filterNotNull().collect(ActiveProfileCollector(this@ProfileViewModel)) }
        // A device without profiles (a first sign-in) takes the account's profiles from the cloud.
        viewModelScope.launch { if (profileRepository.getProfiles().isEmpty()) pullFromCloudResult() }
    }

    /**
     * Makes [profile] the active one; a switch from another profile first clears that profile's
     * caches. The cloud pull follows a second later.
     */
    suspend fun selectProfile(profile: Profile) {
        val previous = profileRepository.getActiveProfileId()
        // Caches are cleared only when a different profile was active. A first selection, or
        // picking the same id again, keeps them.
        if (previous != null && previous != profile.id) clearProfileCaches()
        setActiveProfile(profile)
        profileManager.setCurrentProfileId(profile.id)
        profileManager.setCurrentProfileName(profile.name)
        // Both jobs use viewModelScope, so selectProfile returns without waiting for them.
        viewModelScope.launch { delayedPullFromCloud(profile) }
        viewModelScope.launch { delayedPrefetch(profile) }
    }

    fun startCreate() {
        _uiState.value = _uiState.value.copy(
            isCreating = true, editingProfile = null, newProfileName = "", selectedColorIndex = 0,
            selectedAvatarId = 0, selectedAvatarImageUri = null, useCustomAvatarImage = false,
        )
    }

    fun startEdit(profile: Profile) {
        // indexOf yields -1 for a colour outside ProfileColors, and coerceAtLeast turns that into
        // 0. The URI starts null even when a stored image path ticks the checkbox.
        _uiState.value = _uiState.value.copy(
            isCreating = false, editingProfile = profile, newProfileName = profile.name,
            selectedColorIndex = ProfileColors.colors.indexOf(profile.color).coerceAtLeast(0),
            selectedAvatarId = profile.avatarId, selectedAvatarImageUri = null,
            useCustomAvatarImage = profile.avatarImageStoragePath != null,
        )
    }

    fun dismissDialog() {
        _uiState.value = _uiState.value.copy(isCreating = false, editingProfile = null)
    }

    /**
     * A null name becomes an empty string. In the same way, setAvatar turns a null id into 0.
     */
    fun setName(name: String?) { _uiState.value = _uiState.value.copy(newProfileName = name.orEmpty()) }
    fun setColorIndex(index: Int) { _uiState.value = _uiState.value.copy(selectedColorIndex = index) }
    fun setAvatar(id: Int?) { _uiState.value = _uiState.value.copy(selectedAvatarId = id ?: 0) }
    fun setAvatarImageUri(uri: String) { _uiState.value = _uiState.value.copy(selectedAvatarImageUri = uri) }
    fun setUseCustomAvatarImage(use: Boolean) { _uiState.value = _uiState.value.copy(useCustomAvatarImage = use) }

    /** Saves the open dialog: a new profile, or the edited one. */
    fun save() {
        // The state is read once here, and the launched coroutine works from this snapshot rather
        // than later edits.
        val state = _uiState.value
        // isBlank rejects an empty name and one made only of spaces.
        if (state.newProfileName.isBlank()) {
            showToast("Enter a name", ToastType.ERROR)
            return
        }
        viewModelScope.launch {
            val editing = state.editingProfile
            if (editing != null) {
                updateProfileBody(editing, state)
            } else {
                // The name is trimmed, e.g. " Ann " becomes "Ann", and the colour is looked up
                // from the selected index.
                profileRepository.createProfile(
                    state.newProfileName.trim(), ProfileColors.getByIndex(state.selectedColorIndex), state.selectedAvatarId,
                )
                // Only isCreating needs clearing, because this branch runs with editingProfile
                // already null. The draft fields stay until the next startCreate.
                _uiState.value = _uiState.value.copy(isCreating = false)
                showToast("Profile created", ToastType.SUCCESS)
                pushToCloud()
            }
        }
    }

    /**
     * A new toast replaces any toast still showing.
     */
    fun showToast(message: String, type: ToastType) {
        _uiState.value = _uiState.value.copy(toast = message to type)
    }
}
