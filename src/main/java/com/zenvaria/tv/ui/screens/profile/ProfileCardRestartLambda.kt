package com.zenvaria.tv.ui.screens.profile

import androidx.compose.runtime.Composer
import com.zenvaria.tv.data.model.Profile

// Restart callback: forwards the captured arguments and the composer to the restart function.
class ProfileCardRestartLambda(val title: String, val avatarId: Int, val selectedAvatarId: Int, val subtitle: String, val isEnabled: Boolean, val profile: Profile, val scale: Float, val alpha: Float, val duration: Long, val count: Int) : Function2<Composer, Int, Unit> {
    /**
     * Arguments go out in the order the restart function declares them. Swapping avatarId with
     * selectedAvatarId, or scale with alpha, still compiles but mixes the values up.
     */
    override fun invoke(composer: Composer, force: Int) {
        profileCardRestartScope(title, avatarId, selectedAvatarId, subtitle, isEnabled, profile, scale, alpha, duration, count, composer, force)
    }
}
