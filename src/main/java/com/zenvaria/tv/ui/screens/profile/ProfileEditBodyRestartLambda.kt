/*
 * Holds the nineteen arguments of one profile edit body call and replays them, plus the composer
 * and force value, through profileEditBodyRestartScope. Unlike the dialog content variant, it
 * takes no editable flag, subtitle or action label.
 */
package com.zenvaria.tv.ui.screens.profile

import androidx.compose.runtime.Composer
import com.zenvaria.tv.data.model.Profile

// Restart callback: forwards the captured arguments and the composer to the restart function.
class ProfileEditBodyRestartLambda(val profile: Profile, val name: String, val onNameChange: Function1<String?, Unit>, val avatarId: Int, val onAvatarSelected: Function1<Int?, Unit>, val selectedAvatarId: Int, val onEmailChange: Function1<String?, Unit>, val email: String, val isPrimary: Boolean, val onPrimaryChange: Function1<Boolean, Unit>, val onDismiss: Function0<Unit>, val onConfirm: Function0<Unit>, val onCancel: Function0<Unit>, val onDelete: Function0<Unit>, val onSecondary: Function0<Unit>, val onTertiary: Function0<Unit>, val width: Int, val height: Int, val padding: Int) : Function2<Composer, Int, Unit> {
    /**
     * Here profile comes first, while ProfileDialogContentRestartLambda passes it after onDelete.
     */
    override fun invoke(composer: Composer, force: Int) {
        // onNameChange and onEmailChange share a type, as do the Function0 callbacks. Swapping
        // either pair compiles but routes edits to the wrong field or button.
        profileEditBodyRestartScope(profile, name, onNameChange, avatarId, onAvatarSelected, selectedAvatarId, onEmailChange, email, isPrimary, onPrimaryChange, onDismiss, onConfirm, onCancel, onDelete, onSecondary, onTertiary, width, height, padding, composer, force)
    }
}
