package com.zenvaria.tv.ui.screens.tv

import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import com.zenvaria.tv.ui.screens.tv.live.LiveTvPlayerViewModel
import com.zenvaria.tv.ui.screens.tv.live.LiveTvScreen

/** Content of the [com.zenvaria.tv.navigation.Screen.Tv] route: Live TV, optionally opening on a channel or stream. */
@Composable
fun TvScreen(
    channelId: String?,
    streamUrl: String?,
    playerViewModel: LiveTvPlayerViewModel,
    onBack: () -> Unit,
    viewModel: TvViewModel = hiltViewModel()
) {
    LiveTvScreen(viewModel, playerViewModel, channelId, streamUrl, onBack)
}
