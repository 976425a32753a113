package com.zenvaria.tv.ui.screens.profile

import androidx.compose.runtime.Composer
import com.zenvaria.tv.data.model.Profile

// Restart callback: forwards the captured arguments and the composer to the restart function.
class ProfileCardAltRestartLambda(val title: String, val avatarId: Int, val selectedAvatarId: Int, val subtitle: String, val isEnabled: Boolean, val profile: Profile, val scale: Float, val alpha: Float, val duration: Long, val count: Int) : Function2<Composer, Int, Unit> {
    /**
     * Same captures and order as ProfileCardRestartLambda. Only the target differs, so pairing this
     * class with the other card function would restart the wrong composable.
     */
    override fun invoke(composer: Composer, force: Int) {
        profileCardRestartScopeAlt(title, avatarId, selectedAvatarId, subtitle, isEnabled, profile, scale, alpha, duration, count, composer, force)
    }
}
