/*
 * Dismisses the live TV player only when the camera player screen flag is set.
 */
package com.zenvaria.tv

import com.zenvaria.tv.ui.screens.tv.live.LiveTvPlayerViewModel

internal suspend fun dismissLiveTvOnCameraPlayerScreen(
    isCameraPlayerScreen: Boolean,
    liveTvPlayerViewModel: LiveTvPlayerViewModel,
) {
    if (!isCameraPlayerScreen) return
    liveTvPlayerViewModel.dismiss()
}
