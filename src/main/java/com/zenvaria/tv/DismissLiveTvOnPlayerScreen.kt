/*
 * Dismisses the live TV player when the player screen flag is set, otherwise does nothing.
 */
package com.zenvaria.tv

import com.zenvaria.tv.ui.screens.tv.live.LiveTvPlayerViewModel

internal suspend fun dismissLiveTvOnPlayerScreen(
    isPlayerScreen: Boolean,
    liveTvPlayerViewModel: LiveTvPlayerViewModel,
) {
    if (!isPlayerScreen) return
    liveTvPlayerViewModel.dismiss()
}
