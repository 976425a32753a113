/*
 * Captures the fifteen arguments of one profile form call, with no Profile among them. It replays
 * them through profileFormRestartScope each time invoke receives a composer.
 */
package com.zenvaria.tv.ui.screens.profile

import androidx.compose.runtime.Composer

// Restart callback: forwards the captured arguments and the composer to the restart function.
class ProfileFormRestartLambda(val name: String, val onNameChange: Function1<String?, Unit>, val avatarId: Int, val onAvatarSelected: Function1<Int?, Unit>, val selectedAvatarId: Int, val onEmailChange: Function1<String?, Unit>, val email: String, val isPrimary: Boolean, val onPrimaryChange: Function1<Boolean, Unit>, val onDismiss: Function0<Unit>, val onConfirm: Function0<Unit>, val onCancel: Function0<Unit>, val width: Int, val height: Int, val padding: Int) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, force: Int) {
        // avatarId and selectedAvatarId are both Int and sit apart in this list. Only the callee's
        // parameter order decides which is which.
        profileFormRestartScope(name, onNameChange, avatarId, onAvatarSelected, selectedAvatarId, onEmailChange, email, isPrimary, onPrimaryChange, onDismiss, onConfirm, onCancel, width, height, padding, composer, force)
    }
}
