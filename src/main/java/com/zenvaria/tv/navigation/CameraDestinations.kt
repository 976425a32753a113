/*
 * Registers two destinations: the cameras list and the camera player. On the list, the top bar
 * switches tabs or goes to profile selection, and choosing a camera builds the player's route from
 * its stream URL and name. The player reads both values back as string arguments and shares the
 * activity-scoped live-TV player view model.
 */
package com.zenvaria.tv.navigation

import androidx.compose.runtime.LaunchedEffect
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.zenvaria.tv.MainActivity
import com.zenvaria.tv.data.model.Profile
import com.zenvaria.tv.dismissLiveTvOnCameraPlayerScreen
import com.zenvaria.tv.ui.components.SidebarItem
import com.zenvaria.tv.ui.screens.cameras.CameraPlayerScreen
import com.zenvaria.tv.ui.screens.cameras.CamerasScreen
import com.zenvaria.tv.ui.screens.tv.live.LiveTvPlayerViewModel

/** The cameras tab and the camera player. Opening the camera player ends the live-TV mini player. */
internal fun NavGraphBuilder.cameraDestinations(
    navController: NavHostController,
    activity: MainActivity,
    activeProfile: Profile?,
    navigateTopLevel: (String) -> Unit,
    onSwitchProfile: () -> Unit,
) {
    composable(Screen.Cameras.route) {
        CamerasScreen(
            currentProfile = activeProfile,
            onTopBarSelect = { item ->
                when (item) {
                    // A null selection means switching profile. The callback runs first, and
                    // popping up to Home inclusive removes Home and everything above it, so back
                    // cannot return to the old profile's screens.
                    null -> {
                        onSwitchProfile()
                        navController.navigate(Screen.ProfileSelection.route) { popUpTo(Screen.Home.route) { inclusive = true } }
                    }
                    // Home is navigated directly with launchSingleTop, so reselecting it does not
                    // stack a second copy, while the other tabs go through navigateTopLevel.
                    SidebarItem.HOME -> navController.navigate(Screen.Home.route) { launchSingleTop = true }
                    SidebarItem.SEARCH -> navigateTopLevel(Screen.Search.route)
                    SidebarItem.DISCOVER -> navigateTopLevel(Screen.Discover.route)
                    SidebarItem.TV -> navigateTopLevel(Screen.Tv.createRoute())
                    // The user is already on Cameras, so this choice does nothing.
                    SidebarItem.CAMERAS -> Unit
                    SidebarItem.SETTINGS -> navigateTopLevel(Screen.Settings.route)
                }
            },
            onCameraPlayer = { streamUrl, cameraName -> navController.navigate(Screen.CameraPlayer.createRoute(streamUrl, cameraName)) },
        )
    }
    // Both arguments default to empty strings, so a route without them still resolves and the
    // screen receives empty values.
    composable(
        Screen.CameraPlayer.route,
        arguments = listOf(
            navArgument("streamUrl") { type = NavType.StringType; defaultValue = "" },
            navArgument("cameraName") { type = NavType.StringType; defaultValue = "" },
        ),
    ) { entry ->
        val liveTvPlayerViewModel: LiveTvPlayerViewModel = hiltViewModel(activity)
        // entry.destination.route is the route pattern this composable registered, so the flag is
        // true while this entry is shown.
        val isCameraPlayerScreen = entry.destination.route == Screen.CameraPlayer.route
        // Keyed on the flag, the effect runs when the entry enters composition and again only if
        // the flag changes.
        LaunchedEffect(isCameraPlayerScreen) { dismissLiveTvOnCameraPlayerScreen(isCameraPlayerScreen, liveTvPlayerViewModel) }
        CameraPlayerScreen(
            streamUrl = entry.arguments?.getString("streamUrl").orEmpty(),
            cameraName = entry.arguments?.getString("cameraName").orEmpty(),
            onBack = { navController.popBackStack() },
        )
    }
}
