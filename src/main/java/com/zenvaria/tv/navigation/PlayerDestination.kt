package com.zenvaria.tv.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import com.zenvaria.tv.ui.screens.player.PlayerScreen
import com.zenvaria.tv.ui.screens.player.PlayerViewModel

/** Arguments of [Screen.Player]; the view model reads them from its SavedStateHandle. */
internal val playerArguments: List<NamedNavArgument> = listOf(
    navArgument("mediaType") { type = NavType.StringType },
    navArgument("mediaId") { type = NavType.IntType },
    navArgument("season") { type = NavType.IntType; defaultValue = -1 },
    navArgument("episode") { type = NavType.IntType; defaultValue = -1 },
    navArgument("imdbId") { type = NavType.StringType; defaultValue = "" },
    navArgument("title") { type = NavType.StringType; defaultValue = "" },
    navArgument("poster") { type = NavType.StringType; defaultValue = "" },
    navArgument("backdrop") { type = NavType.StringType; defaultValue = "" },
    navArgument("startPositionMs") { type = NavType.LongType; defaultValue = -1L },
    navArgument("streamUrl") { type = NavType.StringType; defaultValue = "" },
)

// Player route content: Back leaves the player; "Play next" replaces it with the next episode.
internal fun playerDestination(
    navController: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val viewModel: PlayerViewModel = hiltViewModel()
    PlayerScreen(
        viewModel = viewModel,
        onBack = { navController.popBackStack() },
        onPlayNext = { next ->
            navController.navigate(
                Screen.Player.createRoute(
                    viewModel.currentMediaType, viewModel.currentMediaId, viewModel.currentImdbId, viewModel.currentTitle,
                    next.season, next.episode, viewModel.currentPoster, viewModel.currentBackdrop, 0L
                )
            ) { popUpTo(Screen.Player.route) { inclusive = true } }
        }
    )
}
