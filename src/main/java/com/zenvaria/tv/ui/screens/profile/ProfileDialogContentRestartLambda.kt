/*
 * Keeps all twenty-two arguments of one profile dialog content call as immutable properties, so
 * the Composer and Int handed to invoke are all it needs to run that call again with exactly the
 * same values.
 */
package com.zenvaria.tv.ui.screens.profile

import androidx.compose.runtime.Composer
import com.zenvaria.tv.data.model.Profile

// Restart callback: forwards the captured arguments and the composer to the restart function.
class ProfileDialogContentRestartLambda(val name: String, val isEditable: Boolean, val subtitle: String, val onNameChange: Function1<String?, Unit>, val avatarId: Int, val onAvatarSelected: Function1<Int?, Unit>, val selectedAvatarId: Int, val onEmailChange: Function1<String?, Unit>, val email: String, val isPrimary: Boolean, val onPrimaryChange: Function1<Boolean, Unit>, val onDismiss: Function0<Unit>, val actionLabel: String, val onConfirm: Function0<Unit>, val onCancel: Function0<Unit>, val onDelete: Function0<Unit>, val profile: Profile, val onSecondary: Function0<Unit>, val onTertiary: Function0<Unit>, val width: Int, val height: Int, val padding: Int) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, force: Int) {
        // Arguments go by position. The six Function0 callbacks share a type, and so do width,
        // height and padding. Swapping two of them still compiles but wires the wrong handler or
        // size.
        profileDialogContentRestartScope(name, isEditable, subtitle, onNameChange, avatarId, onAvatarSelected, selectedAvatarId, onEmailChange, email, isPrimary, onPrimaryChange, onDismiss, actionLabel, onConfirm, onCancel, onDelete, profile, onSecondary, onTertiary, width, height, padding, composer, force)
    }
}
