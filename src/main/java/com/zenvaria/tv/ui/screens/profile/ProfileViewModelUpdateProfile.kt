/*
 * Applies an edit to an existing profile from the edit form's state and saves it. It sets the
 * avatar image fields, persists the profile, closes the editor, shows a success toast and attempts
 * a cloud push.
 */
package com.zenvaria.tv.ui.screens.profile

import com.zenvaria.tv.data.model.Profile
import com.zenvaria.tv.data.model.ProfileColors
import com.zenvaria.tv.ui.components.ToastType

internal suspend fun ProfileViewModel.updateProfileBody(editing: Profile, state: ProfileUiState) {
    val updated = editing.copy(
        name = state.newProfileName.trim(),
        color = ProfileColors.getByIndex(state.selectedColorIndex),
        avatarId = state.selectedAvatarId,
        isKidsProfile = false
    )
    val selectedImageUri = state.selectedAvatarImageUri
    val withAvatar = if (state.useCustomAvatarImage) {
        // A custom avatar with no chosen image keeps the existing image fields.
        if (selectedImageUri.isNullOrBlank()) {
            updated
        } else {
            // If the import or the copy fails, an error toast is shown and the function returns,
            // so nothing is saved.
            runCatching { profileAvatarImageManager.importAvatar(editing.id, selectedImageUri) }
                .mapCatching { imported ->
                    updated.copy(
                        avatarId = 0,
                        avatarImageVersion = imported.version,
                        avatarImageStoragePath = imported.storagePath
                    )
                }
                .getOrElse {
                    showToast("Could not import avatar image", ToastType.ERROR)
                    return
                }
        }
    } else {
        // Without a custom image, the local file is cleared and both image fields are reset.
        profileAvatarImageManager.clearLocalAvatar(editing.id)
        updated.copy(avatarImageVersion = 0L, avatarImageStoragePath = null)
    }

    profileRepository.updateProfile(withAvatar)
    _uiState.value = _uiState.value.copy(editingProfile = null)
    showToast("Profile updated", ToastType.SUCCESS)
    // Errors from the cloud push are ignored, because the local update already stands.
    runCatching { cloudSyncRepository.pushToCloud() }
}
