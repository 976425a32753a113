/*
 * Connects the home screen to navigation and live TV playback. Each action HomeScreen raises
 * becomes one of three things: a push onto navController's back stack, a call to navigateTopLevel
 * with a section route, or a call on the shared LiveTvPlayerViewModel. The constructor holds the
 * dependencies and the preloaded home data. That data goes to HomeScreen unchanged as initial
 * values. Every callback is remembered and keyed on the object it calls, so HomeScreen keeps the
 * same lambda instances across recompositions until one of those keys changes.
 */
package com.zenvaria.tv.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenvaria.tv.data.model.Category
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.model.Profile
import com.zenvaria.tv.ui.screens.home.HomeScreen
import com.zenvaria.tv.ui.screens.tv.live.LiveTvPlayerViewModel

/**
 * Composable content of the home destination in the [NavHost].
 *
 * Builds the navigation callbacks for [HomeScreen], each remembered against
 * the references it captures, and passes the preloaded home data through.
 */
internal class HomeDestinationContent(
    private val preloadedCategories: List<Category>,
    private val preloadedHeroItem: MediaItem?,
    private val preloadedHeroLogoUrl: String?,
    private val preloadedLogoCache: Map<String, String>,
    private val currentProfile: Profile?,
    private val navController: NavHostController,
    private val navigateTopLevel: (String) -> Unit,
    private val onSwitchProfile: () -> Unit,
    private val onExitApp: () -> Unit,
    private val liveTvPlayerViewModel: LiveTvPlayerViewModel,
) {
    /**
     * Both parameters are accepted only to fit the shape of a destination content lambda and are
     * never read, so no route arguments are taken from the back-stack entry.
     */
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        // The season and episode are forwarded as given, null included, to
        // Screen.Details.createRoute, and the result is pushed onto the back stack.
        val onOpenDetails: (MediaType, Int, Int?, Int?) -> Unit = remember(navController) {
            { mediaType, mediaId, initialSeason, initialEpisode ->
                navController.navigate(Screen.Details.createRoute(mediaType, mediaId, initialSeason, initialEpisode))
            }
        }
        val onOpenCollection: (String) -> Unit = remember(navController) {
            { catalogId ->
                navController.navigate(Screen.CollectionDetails.createRoute(catalogId))
            }
        }
        // Top-level sections are keyed on navigateTopLevel, so if the caller passes a new function
        // instance on each recomposition, these lambdas are rebuilt every time.
        val onSearch: () -> Unit = remember(navigateTopLevel) { { navigateTopLevel(Screen.Search.route) } }
        val onDiscover: () -> Unit = remember(navigateTopLevel) { { navigateTopLevel(Screen.Discover.route) } }
        // Either argument may be null and is passed through to Screen.Tv.createRoute as is.
        val onTv: (String?, String?) -> Unit = remember(navigateTopLevel) {
            { channelId, streamUrl ->
                navigateTopLevel(Screen.Tv.createRoute(channelId, streamUrl))
            }
        }
        val onCameras: () -> Unit = remember(navigateTopLevel) { { navigateTopLevel(Screen.Cameras.route) } }
        val onCameraPlayer: (String, String) -> Unit = remember(navController) {
            { streamUrl, cameraName ->
                navController.navigate(Screen.CameraPlayer.createRoute(streamUrl, cameraName))
            }
        }
        val onSettings: () -> Unit = remember(navigateTopLevel) { { navigateTopLevel(Screen.Settings.route) } }
        // The caller's onSwitchProfile runs first, and the navigation to profile selection
        // follows.
        val onSwitchProfileAndSelect: () -> Unit = remember(onSwitchProfile, navController) {
            {
                onSwitchProfile()
                navController.navigate(Screen.ProfileSelection.route) {
                    // inclusive also removes the Home entry itself, so Back from profile selection
                    // cannot return to the previous profile's home screen.
                    popUpTo(Screen.Home.route) { inclusive = true }
                }
            }
        }
        // The state is read when Back is pressed rather than when this lambda is built, so it
        // always reflects the current mini-player.
        val onMiniPlayerBack: () -> Boolean = remember(liveTvPlayerViewModel) {
            {
                // Returns true when the press was consumed (mini-player
                // was active and got dismissed).
                val isActive = liveTvPlayerViewModel.state.value.isActive
                if (isActive) liveTvPlayerViewModel.dismiss()
                // This returns the value read before dismiss(), so an active player reports true
                // even though dismissing it changes the state.
                isActive
            }
        }
        val onMiniPlayerDismiss: () -> Unit = remember(liveTvPlayerViewModel) { { liveTvPlayerViewModel.dismiss() } }
        // HomeScreen supplies streamUrl first, but playFromHome takes channelId first, so the
        // first two arguments swap places here.
        val onPlayFromHome: (String, String, String, String) -> Unit = remember(liveTvPlayerViewModel) {
            { streamUrl, channelId, channelName, programTitle ->
                liveTvPlayerViewModel.playFromHome(channelId, streamUrl, channelName, programTitle)
            }
        }
        val onAllApps: () -> Unit = remember(navController) { { navController.navigate(Screen.AllApps.route) } }
        // The raw onSwitchProfile is not passed on; HomeScreen gets the combined
        // switch-and-navigate lambda, while onExitApp goes through unwrapped.
        HomeScreen(
            initialRows = preloadedCategories,
            initialHeroItem = preloadedHeroItem,
            initialHeroLogoUrl = preloadedHeroLogoUrl,
            initialLogoCache = preloadedLogoCache,
            currentProfile = currentProfile,
            onOpenDetails = onOpenDetails,
            onOpenCollection = onOpenCollection,
            onSearch = onSearch,
            onDiscover = onDiscover,
            onTv = onTv,
            onCameras = onCameras,
            onCameraPlayer = onCameraPlayer,
            onSettings = onSettings,
            onSwitchProfile = onSwitchProfileAndSelect,
            onExitApp = onExitApp,
            onMiniPlayerBack = onMiniPlayerBack,
            onMiniPlayerDismiss = onMiniPlayerDismiss,
            onPlayFromHome = onPlayFromHome,
            onAllApps = onAllApps,
        )
    }
}
