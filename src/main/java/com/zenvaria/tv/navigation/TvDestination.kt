package com.zenvaria.tv.navigation

import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.zenvaria.tv.MainActivity
import com.zenvaria.tv.ui.screens.tv.TvScreen
import com.zenvaria.tv.ui.screens.tv.live.LiveTvPlayerViewModel

/**
 * The Live TV destination. Both query arguments are optional, so the bare "tv" route reaches it too.
 * The channel player belongs to the activity, so Home's mini player shares it.
 */
internal fun NavGraphBuilder.tvDestination(navController: NavHostController, activity: MainActivity) {
    composable(
        Screen.Tv.route + "?channelId={channelId}&streamUrl={streamUrl}",
        arguments = listOf(
            navArgument("channelId") { type = NavType.StringType; nullable = true; defaultValue = null },
            navArgument("streamUrl") { type = NavType.StringType; nullable = true; defaultValue = null }
        )
    ) { entry ->
        val playerViewModel: LiveTvPlayerViewModel = hiltViewModel(activity)
        TvScreen(
            channelId = entry.arguments?.getString("channelId"),
            streamUrl = entry.arguments?.getString("streamUrl"),
            playerViewModel = playerViewModel,
            onBack = { navController.popBackStack() }
        )
    }
}
