/*
 * Starts the app's single activity and builds its Compose root in two passes. The first pass has
 * no auth result, so only the background and the notification overlay are shown. The second pass
 * comes after the auth check, profile setup and the read of the saved Home rows, and it has a
 * start destination. Each pass hands setContent a restart object that re-enters ZenvariaApp
 * through restartZenvariaApp with fixed arguments. ZenvariaApp turns settings into theme,
 * language, device type and profile id, owns the navigation graph, and collects the activity's
 * route requests, its back-to-Home count and the notification stream.
 */
package com.zenvaria.tv

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import com.zenvaria.tv.ui.screens.search.SearchScreen
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.ui.screens.discover.DiscoverScreen
import com.zenvaria.tv.ui.screens.collections.CollectionDetailsScreen
import com.zenvaria.tv.ui.screens.watchlist.WatchlistScreen
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import com.zenvaria.tv.data.model.Category
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.repository.AppNotification
import com.zenvaria.tv.data.repository.AuthRepository
import com.zenvaria.tv.data.repository.AuthState
import com.zenvaria.tv.data.repository.EpiseerrPollManager
import com.zenvaria.tv.data.repository.IptvRepository
import com.zenvaria.tv.data.repository.LauncherContinueWatchingRepository
import com.zenvaria.tv.data.repository.LauncherContinueWatchingRequest
import com.zenvaria.tv.data.repository.NotificationPollManager
import com.zenvaria.tv.data.repository.ProfileManager
import com.zenvaria.tv.data.repository.ProfileRepository
import com.zenvaria.tv.data.repository.TraktRepository
import com.zenvaria.tv.data.repository.WatchHistoryRepository
import com.zenvaria.tv.data.repository.WatchlistRepository
import com.zenvaria.tv.navigation.Screen
import com.zenvaria.tv.server.WebAppServer
import com.zenvaria.tv.navigation.HomeDestinationContent
import com.zenvaria.tv.navigation.loginDestination
import com.zenvaria.tv.navigation.profileSelectionDestination
import com.zenvaria.tv.navigation.settingsDestination
import com.zenvaria.tv.ui.screens.details.DetailsScreen
import com.zenvaria.tv.ui.screens.home.AllAppsScreen
import com.zenvaria.tv.ui.screens.home.readHomeRowsCache
import com.zenvaria.tv.ui.screens.tv.live.LiveTvPlayerViewModel
import androidx.hilt.navigation.compose.hiltViewModel
import com.zenvaria.tv.navigation.tvDestination
import com.zenvaria.tv.navigation.playerArguments
import com.zenvaria.tv.navigation.playerDestination
import com.zenvaria.tv.ui.theme.XadarrTheme
import com.zenvaria.tv.util.DeviceType
import com.zenvaria.tv.util.LocalDeviceType
import com.zenvaria.tv.util.LAST_APP_LANGUAGE_KEY
import com.zenvaria.tv.util.LocalEpiseerrPendingIds
import com.zenvaria.tv.util.LocalFrigateConfigured
import com.zenvaria.tv.data.repository.FRIGATE_URL_KEY
import com.zenvaria.tv.navigation.cameraDestinations
import com.zenvaria.tv.util.SKIP_PROFILE_SELECTION_KEY
import com.zenvaria.tv.util.settingsDataStore
import dagger.hilt.android.AndroidEntryPoint
import java.util.Locale
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    /**
     * Wrapped in dagger.Lazy, so AuthRepository is built on the first get(); onCreate calls get()
     * at once in both root passes.
     */
    @Inject lateinit var authRepository: dagger.Lazy<AuthRepository>
    @Inject lateinit var profileRepository: ProfileRepository
    @Inject lateinit var traktRepository: TraktRepository
    @Inject lateinit var profileManager: ProfileManager
    @Inject lateinit var watchHistoryRepository: WatchHistoryRepository
    @Inject lateinit var watchlistRepository: WatchlistRepository
    @Inject lateinit var iptvRepository: IptvRepository
    @Inject lateinit var launcherContinueWatchingRepository: LauncherContinueWatchingRepository
    @Inject lateinit var episeerrPollManager: EpiseerrPollManager
    @Inject lateinit var notificationPollManager: NotificationPollManager
    @Inject lateinit var webAppServer: WebAppServer

    /** Route names ("home", "live_tv", …) that the app is asked to open. */
    val routeRequests = MutableStateFlow("")

    /** Rises each time the user is to be brought back to Home. */
    val seenCount = MutableStateFlow(0)

    /** Set by the start check: the skip setting is on and a profile is active, so start on Home. */
    var skipProfileSelection = false

    /**
     * The order below matters: the waiting root must exist before the coroutine replaces it, and
     * the start-check values must be set before the second setRoot.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Masking uiMode keeps only the device-type bits, so night-mode bits do not affect the
        // check; only a television type gives true.
        val isTv = (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
            Configuration.UI_MODE_TYPE_TELEVISION
        // The first frame waits for the auth check; the check's result picks the start destination.
        setRoot(ZenvariaAppBeforeAuthCheckRestartLambda(
            authRepository.get(), profileRepository, traktRepository, profileManager, watchHistoryRepository,
            watchlistRepository, iptvRepository, launcherContinueWatchingRepository, isTv, null, null,
            ::finish, emptyList<Category>(), null, null, emptyMap<String, String>(), {},
            episeerrPollManager, notificationPollManager, routeRequests, seenCount, notificationPollManager.notifications,
            0, 0, 0, 0,
        ))
        // The embedded web server lives as long as this activity; its settings say whether and where it listens.
        lifecycleScope.launch { webAppServer.run() }
        // The steps run in sequence: the auth state is read only after AuthStateChecker and
        // profileManager.initialize have finished, so it reflects their result.
        lifecycleScope.launch {
            AuthStateChecker(this@MainActivity)()
            profileManager.initialize()
            val isAuthenticated = authRepository.get().authState.value is AuthState.Authenticated
            // Both parts must hold: a missing or false setting gives false, and so does a true
            // setting with no active profile.
            skipProfileSelection = settingsDataStore.data.first()[SKIP_PROFILE_SELECTION_KEY] == true &&
                profileRepository.getActiveProfile() != null
            // Home shows the rows and card logos saved by its last load at once, then loads them again.
            val savedHome = withContext(Dispatchers.IO) { readHomeRowsCache(this@MainActivity, profileManager.getProfileIdSync()) }
            // Replaces the waiting root. isAuthenticated is now non-null, so ZenvariaApp builds
            // the NavHost, and the intent's launcher request and the cached Home rows and logos go
            // in with it.
            setRoot(ZenvariaAppAfterAuthCheckRestartLambda(
                authRepository.get(), profileRepository, traktRepository, profileManager, watchHistoryRepository,
                watchlistRepository, iptvRepository, launcherContinueWatchingRepository, isTv, isAuthenticated,
                LauncherContinueWatchingRequest.fromIntent(intent), ::finish, savedHome.categories, null, null, savedHome.logos,
                {}, episeerrPollManager, notificationPollManager, routeRequests, seenCount,
                notificationPollManager.notifications, 0, 0, 0, 0,
            ))
        }
    }

    /** This activity with its resources in [language] (a BCP 47 tag), for the app language setting. */
    fun localizedContext(language: String): Context {
        // The activity's configuration is copied, so only the new context gets the locale; for
        // example "pt-BR" gives Portuguese (Brazil) resources.
        val config = Configuration(resources.configuration).apply { setLocale(Locale.forLanguageTag(language)) }
        // The activity stays the wrapped context, so Activity-bound lookups still work while
        // resources come from the localized configuration.
        return LocalizedContext(this, createConfigurationContext(config).resources)
    }

    // A restart lambda is the compiled form of a composable without parameters: (Composer, Int).
    @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
    private fun setRoot(root: Function2<Composer, Int, Any?>) {
        // Each call replaces the whole content tree, so the second call drops everything the
        // waiting root had composed.
        setContent(content = root as @Composable () -> Unit)
    }
}

/**
 * Re-enters the root composable with the captured arguments. The four masks are Compose's own
 * bookkeeping for a compiled call; a call written in source lets the compiler derive them again.
 */
@Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS", "UNUSED_PARAMETER")
internal fun restartZenvariaApp(
    authRepository: AuthRepository,
    profileRepository: ProfileRepository,
    traktRepository: TraktRepository,
    profileManager: ProfileManager,
    watchHistoryRepository: WatchHistoryRepository,
    watchlistRepository: WatchlistRepository,
    iptvRepository: IptvRepository,
    launcherContinueWatchingRepository: LauncherContinueWatchingRepository,
    isTvDevice: Boolean,
    isAuthenticated: Boolean?,
    launcherRequest: LauncherContinueWatchingRequest?,
    onExitApp: () -> Unit,
    preloadedCategories: List<*>,
    preloadedHeroItem: MediaItem?,
    preloadedHeroLogoUrl: String?,
    preloadedLogoCache: Map<*, *>,
    onLauncherRequestHandled: () -> Unit,
    episeerrPollManager: EpiseerrPollManager,
    notificationPollManager: NotificationPollManager,
    routeRequests: StateFlow<*>,
    seenCount: StateFlow<*>,
    notifications: SharedFlow<*>,
    changed: Int,
    changed1: Int,
    changed2: Int,
    default: Int,
    composer: Composer,
    force: Int,
): Any? {
    // The star-projected lists, maps and flows are narrowed back to the element types ZenvariaApp
    // declares; these casts are unchecked, so a wrong element type would only fail where an
    // element is used.
    val content: @Composable () -> Unit = {
        ZenvariaApp(
            authRepository, profileRepository, traktRepository, profileManager, watchHistoryRepository,
            watchlistRepository, iptvRepository, launcherContinueWatchingRepository, isTvDevice, isAuthenticated,
            launcherRequest, onExitApp, preloadedCategories as List<Category>, preloadedHeroItem, preloadedHeroLogoUrl,
            preloadedLogoCache as Map<String, String>, onLauncherRequestHandled, episeerrPollManager,
            notificationPollManager, routeRequests as StateFlow<String>, seenCount as StateFlow<Int>,
            notifications as SharedFlow<AppNotification>,
        )
    }
    (content as Function2<Composer, Int, Any?>).invoke(composer, force)
    // The result is Unit whatever the content did.
    return Unit
}

/** Same entry as [restartZenvariaApp]; the activity uses it once the auth check has finished. */
internal fun restartZenvariaAppAfterAuthCheck(
    authRepository: AuthRepository,
    profileRepository: ProfileRepository,
    traktRepository: TraktRepository,
    profileManager: ProfileManager,
    watchHistoryRepository: WatchHistoryRepository,
    watchlistRepository: WatchlistRepository,
    iptvRepository: IptvRepository,
    launcherContinueWatchingRepository: LauncherContinueWatchingRepository,
    isTvDevice: Boolean,
    isAuthenticated: Boolean?,
    launcherRequest: LauncherContinueWatchingRequest?,
    onExitApp: () -> Unit,
    preloadedCategories: List<*>,
    preloadedHeroItem: MediaItem?,
    preloadedHeroLogoUrl: String?,
    preloadedLogoCache: Map<*, *>,
    onLauncherRequestHandled: () -> Unit,
    episeerrPollManager: EpiseerrPollManager,
    notificationPollManager: NotificationPollManager,
    routeRequests: StateFlow<*>,
    seenCount: StateFlow<*>,
    notifications: SharedFlow<*>,
    changed: Int,
    changed1: Int,
    changed2: Int,
    default: Int,
    composer: Composer,
    force: Int,
): Any? = restartZenvariaApp(
    authRepository, profileRepository, traktRepository, profileManager, watchHistoryRepository, watchlistRepository,
    iptvRepository, launcherContinueWatchingRepository, isTvDevice, isAuthenticated, launcherRequest, onExitApp,
    preloadedCategories, preloadedHeroItem, preloadedHeroLogoUrl, preloadedLogoCache, onLauncherRequestHandled,
    episeerrPollManager, notificationPollManager, routeRequests, seenCount, notifications, changed, changed1, changed2,
    default, composer, force,
)

/**
 * The app's root: theme, device type, the start destination that the auth check picks, and the
 * collectors of route requests, "back to Home" counts and in-app notifications.
 */
@Composable
fun ZenvariaApp(
    authRepository: AuthRepository,
    profileRepository: ProfileRepository,
    traktRepository: TraktRepository,
    profileManager: ProfileManager,
    watchHistoryRepository: WatchHistoryRepository,
    watchlistRepository: WatchlistRepository,
    iptvRepository: IptvRepository,
    launcherContinueWatchingRepository: LauncherContinueWatchingRepository,
    isTvDevice: Boolean,
    isAuthenticated: Boolean?,
    launcherRequest: LauncherContinueWatchingRequest?,
    onExitApp: () -> Unit,
    preloadedCategories: List<Category>,
    preloadedHeroItem: MediaItem?,
    preloadedHeroLogoUrl: String?,
    preloadedLogoCache: Map<String, String>,
    onLauncherRequestHandled: () -> Unit,
    episeerrPollManager: EpiseerrPollManager,
    notificationPollManager: NotificationPollManager,
    routeRequests: StateFlow<String>,
    seenCount: StateFlow<Int>,
    notifications: SharedFlow<AppNotification>,
) {
    // The cast requires ZenvariaApp to be hosted by MainActivity. It reads LocalContext before the
    // provider below replaces it with the localized context, so it gets the activity itself.
    val activity = LocalContext.current as MainActivity
    // Every settings-derived flow below is remembered with this flow as its key, so each one is
    // built once per data store flow rather than on every recomposition.
    val settings = activity.settingsDataStore.data
    // The collectAsState defaults ("Midnight", false, null, null) are what the first frames use
    // until the data store emits.
    val theme by remember(settings) { ThemeFlow(settings) }.collectAsState("Midnight")
    val oledBlack by remember(settings) { OledBlackBackgroundFlow(settings) }.collectAsState(false)
    val focusBorderColor by remember(settings) { FocusBorderColorFlow(settings) }.collectAsState(null)
    val deviceMode by remember(settings) { DeviceModeFlow(settings) }.collectAsState(null)
    // The pending ids go into LocalEpiseerrPendingIds, so every screen below reads the same set.
    val episeerrPendingIds by episeerrPollManager.pendingIds.collectAsState()
    // Counts as configured only when the URL is present and not blank; "  " gives false.
    val frigateConfigured by remember(settings) { settings.map { !it[FRIGATE_URL_KEY].isNullOrBlank() } }.collectAsState(false)
    // A null key means no language has been chosen, and the activity's own resources are kept.
    val appLanguage by remember(settings) { settings.map { it[LAST_APP_LANGUAGE_KEY] } }.collectAsState(null)
    // Keyed on the language, so the localized context is rebuilt only when the setting changes;
    // null or blank falls back to the activity.
    val localizedContext = remember(appLanguage) {
        appLanguage?.takeIf { it.isNotBlank() }?.let(activity::localizedContext) ?: activity
    }
    // ProfileManager's cached id (the prefix of every profile-scoped key) follows the active profile.
    val activeProfileIdState = profileRepository.activeProfileId.collectAsState(null)
    // "default" is the id in effect until the flow first emits.
    val activeProfileId by remember(settings) { ActiveProfileFlow(settings, activeProfileIdState) }.collectAsState("default")
    // Restarts on each distinct id, so ProfileManager follows every profile change; the same id
    // emitted twice does nothing.
    LaunchedEffect(activeProfileId) { profileManager.setCurrentProfileId(activeProfileId) }
    // The setting wins over the hardware check: "TV" gives TV, "Touch" gives PHONE, and null or
    // any other value such as "auto" falls back to isTvDevice.
    val deviceType = when (deviceMode?.lowercase()) {
        "tv" -> DeviceType.TV
        "phone", "mobile", "touch" -> DeviceType.PHONE
        else -> if (isTvDevice) DeviceType.TV else DeviceType.PHONE
    }
    // The scope belongs to ZenvariaApp's composition, so work launched in it is cancelled when the
    // root leaves composition.
    val scope = rememberCoroutineScope()
    // Remembered without keys, so the callback is built once and keeps the repositories and scope
    // of the first composition; screens get a stable instance.
    val onSwitchProfile: () -> Unit = remember {
        {
            scope.launch {
                // Launched without waiting, so the caller returns before the caches are cleared.
                clearProfileCaches(
                    traktRepository, watchHistoryRepository, watchlistRepository, iptvRepository,
                    profileManager, profileRepository,
                )
            }
            // Makes the lambda's value Unit instead of the Job returned by launch.
            Unit
        }
    }
    // Signing out leaves no profile behind: the same cleanup as a profile switch.
    val authState by authRepository.authState.collectAsState()
    // A remembered Ref lasts across recompositions, and writing to it triggers no recomposition.
    val wasAuthenticated = remember { Ref.BooleanRef() }
    // Cleanup runs only on a direct step from Authenticated to Unauthenticated between two
    // observed states. An Unauthenticated state at start does nothing, because the flag starts
    // false.
    LaunchedEffect(authState) {
        val authenticated = authState is AuthState.Authenticated
        if (wasAuthenticated.element && authState is AuthState.Unauthenticated) onSwitchProfile()
        // Any state other than Authenticated resets the flag, so only a step taken straight from
        // Authenticated triggers the cleanup.
        wasAuthenticated.element = authenticated
    }

    // Theme, OLED black and focus colour come from the settings flows above, so changing a setting
    // restyles the whole tree.
    XadarrTheme(themeName = theme, oledBlackBackground = oledBlack, focusBorderColor = focusBorderColor) {
        // Screens below resolve strings through LocalContext, so they follow the app language
        // while ZenvariaApp itself keeps the activity.
        CompositionLocalProvider(
            LocalContext provides localizedContext,
            LocalDeviceType provides deviceType,
            LocalEpiseerrPendingIds provides episeerrPendingIds,
            LocalFrigateConfigured provides frigateConfigured,
        ) {
            Box(modifier = Modifier.fillMaxSize().background(XadarrTheme.colors.backgroundDark)) {
                // Until the auth check has answered there is no start destination to show.
                if (isAuthenticated != null) {
                    // The nav controller and every effect that needs it exist only in this branch,
                    // so route requests, back-to-Home counts and launcher requests wait until the
                    // auth check has answered.
                    val navController = rememberNavController()
                    // The checks run in order: signed out always means Login, even with the skip
                    // flag set.
                    val startDestination = when {
                        !isAuthenticated -> Screen.Login.route
                        // A plain var read during composition; onCreate sets it before the second
                        // setRoot, so its value is in place here.
                        activity.skipProfileSelection -> Screen.Home.route
                        else -> Screen.ProfileSelection.route
                    }
                    // Null until the repository emits; every destination that takes activeProfile
                    // gets this one value.
                    val activeProfile by profileRepository.activeProfile.collectAsState(null)
                    // launchSingleTop stops a second Home from being pushed when Home is already
                    // on top.
                    val navigateHome: () -> Unit = remember(navController) {
                        { navController.navigate(Screen.Home.route) { launchSingleTop = true } }
                    }
                    // Pushes the route without popping, so the back stack grows; Home defines its
                    // own variant below.
                    val navigateTopLevel: (String) -> Unit = remember(navController) {
                        { route -> navController.navigate(route) { launchSingleTop = true } }
                    }
                    // The Boolean result of popBackStack is dropped, so going back from the last
                    // entry simply does nothing here.
                    val goBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
                    NavHost(navController = navController, startDestination = startDestination) {
                        composable(Screen.Login.route, content = loginDestination(navController))
                        composable(Screen.ProfileSelection.route, content = profileSelectionDestination(navController))
                        // The query argument is optional. Plain Screen.Settings.route, as
                        // navigateTopLevel uses it, matches too and gets autoCloudAuth false;
                        // "?autoCloudAuth=true" gives true.
                        composable(
                            route = Screen.Settings.route + "?autoCloudAuth={autoCloudAuth}",
                            arguments = listOf(navArgument("autoCloudAuth") {
                                type = NavType.BoolType
                                defaultValue = false
                            }),
                            content = settingsDestination(
                                activeProfile, navigateHome, navigateTopLevel, onSwitchProfile, navController, goBack,
                            ),
                        )
                        // hiltViewModel(activity) scopes the live TV view model to the activity,
                        // so Home gets the same instance the player check below uses.
                        composable(Screen.Home.route) { entry ->
                            val liveTvPlayerViewModel: LiveTvPlayerViewModel = hiltViewModel(activity)
                            // Shadows the outer navigateTopLevel for Home only.
                            val navigateTopLevel: (String) -> Unit = remember(navController) {
                                { route ->
                                    navController.navigate(route) {
                                        // Pops every entry above Home but keeps Home itself. From
                                        // Home, opening Search leaves the stack as Home, Search,
                                        // so Back returns to Home.
                                        popUpTo(Screen.Home.route)
                                        launchSingleTop = true
                                    }
                                }
                            }
                            // HomeDestinationContent returns a destination lambda; it is called at
                            // once with this scope and the entry, and the cached rows, hero item
                            // and logos from the start check go with it.
                            HomeDestinationContent(
                                preloadedCategories, preloadedHeroItem, preloadedHeroLogoUrl, preloadedLogoCache,
                                activeProfile, navController, navigateTopLevel, onSwitchProfile, onExitApp,
                                liveTvPlayerViewModel,
                            )(this, entry)
                        }
                        // No arguments or callbacks, so this screen handles its own navigation.
                        composable(Screen.AllApps.route) { AllAppsScreen() }
                        composable(Screen.Search.route) {
                            // Details and collections are pushed on top of Search. The other
                            // top-level targets use the outer navigateTopLevel, which does not pop
                            // Search.
                            SearchScreen(
                                currentProfile = activeProfile,
                                onNavigateToDetails = { type, id -> navController.navigate(Screen.Details.createRoute(type, id)) },
                                onNavigateToCollection = { id -> navController.navigate(Screen.CollectionDetails.createRoute(id)) },
                                onNavigateToHome = navigateHome,
                                onNavigateToDiscover = { navigateTopLevel(Screen.Discover.route) },
                                onNavigateToTv = { navigateTopLevel(Screen.Tv.createRoute()) },
                                onNavigateToCameras = { navigateTopLevel(Screen.Cameras.route) },
                                onNavigateToSettings = { navigateTopLevel(Screen.Settings.route) },
                                onSwitchProfile = onSwitchProfile,
                            )
                        }
                        composable(Screen.Discover.route) {
                            // Same wiring as Search, plus onBack, which pops the stack.
                            DiscoverScreen(
                                currentProfile = activeProfile,
                                onNavigateToDetails = { type, id -> navController.navigate(Screen.Details.createRoute(type, id)) },
                                onNavigateToCollection = { id -> navController.navigate(Screen.CollectionDetails.createRoute(id)) },
                                onNavigateToHome = navigateHome,
                                onNavigateToSearch = { navigateTopLevel(Screen.Search.route) },
                                onNavigateToTv = { navigateTopLevel(Screen.Tv.createRoute()) },
                                onNavigateToCameras = { navigateTopLevel(Screen.Cameras.route) },
                                onNavigateToSettings = { navigateTopLevel(Screen.Settings.route) },
                                onSwitchProfile = onSwitchProfile,
                                onBack = goBack,
                            )
                        }
                        // A row opened whole from Discover comes here by its id: the watchlist row is the watchlist screen.
                        composable(Screen.CollectionDetails.route) { entry ->
                            val catalogId = entry.arguments?.getString("catalogId").orEmpty()
                            // Shared by both branches, so a title opened from either screen pushes
                            // Details the same way.
                            val openDetails: (MediaType, Int) -> Unit = { type, id -> navController.navigate(Screen.Details.createRoute(type, id)) }
                            // Only the exact id "my_watchlist" picks the watchlist. Any other id,
                            // including "" when the argument is missing, goes to
                            // CollectionDetailsScreen.
                            if (catalogId == "my_watchlist") WatchlistScreen(
                                currentProfile = activeProfile,
                                onNavigateToDetails = openDetails,
                                onNavigateToHome = navigateHome,
                                onNavigateToSearch = { navigateTopLevel(Screen.Search.route) },
                                onNavigateToDiscover = { navigateTopLevel(Screen.Discover.route) },
                                onNavigateToTv = { navigateTopLevel(Screen.Tv.createRoute()) },
                                onNavigateToCameras = { navigateTopLevel(Screen.Cameras.route) },
                                onNavigateToSettings = { navigateTopLevel(Screen.Settings.route) },
                                onSwitchProfile = onSwitchProfile,
                                onBack = goBack,
                            )
                            else CollectionDetailsScreen(
                                catalogId = catalogId,
                                onNavigateToDetails = openDetails,
                                onBack = goBack,
                                onToggleWatched = { item -> scope.launch { watchHistoryRepository.toggleWatched(item) } },
                                onAddToList = { item -> scope.launch { watchlistRepository.addToWatchlist(item.mediaType, item.id, item) } },
                            )
                        }
                        // Adds the TV routes to this graph; the activity is passed in with the nav
                        // controller.
                        tvDestination(navController, activity)
                        composable(Screen.Player.route, arguments = playerArguments, content = playerDestination(navController))
                        // Camera routes get the outer navigateTopLevel and the shared
                        // profile-switch callback.
                        cameraDestinations(navController, activity, activeProfile, navigateTopLevel, onSwitchProfile)
                        // Season and episode travel as nullable strings and become numbers later,
                        // so an absent value and an unparsable one both end up null.
                        composable(
                            route = Screen.Details.route,
                            arguments = listOf(
                                navArgument("mediaType") { type = NavType.StringType },
                                navArgument("mediaId") { type = NavType.IntType },
                                navArgument("season") { type = NavType.StringType; nullable = true; defaultValue = null },
                                navArgument("episode") { type = NavType.StringType; nullable = true; defaultValue = null },
                            ),
                        ) { entry ->
                            val args = entry.arguments
                            // A missing mediaType means MOVIE, while a name that is not a
                            // MediaType constant makes valueOf throw. A missing mediaId gives 0,
                            // and "3" for the season gives 3.
                            DetailsScreen(
                                mediaType = MediaType.valueOf(args?.getString("mediaType") ?: MediaType.MOVIE.name),
                                mediaId = args?.getInt("mediaId") ?: 0,
                                initialSeason = args?.getString("season")?.toIntOrNull(),
                                initialEpisode = args?.getString("episode")?.toIntOrNull(),
                                onBack = goBack,
                                onOpenDetails = { type, id -> navController.navigate(Screen.Details.createRoute(type, id)) },
                                onPlay = { route -> navController.navigate(route) },
                            )
                        }
                    }
                    // A StateFlow hands the collector its current value first, "" before any
                    // request, and merges equal values. Asking for the same route twice in a row
                    // reaches the collector only once.
                    LaunchedEffect(navController) { routeRequests.collect(ZenvariaAppRouteCollector(navController)) }
                    // The player takes over from the live mini player.
                    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
                    // Scoped to the activity, so this is the same instance the Home destination
                    // uses.
                    val liveTvPlayerViewModel: LiveTvPlayerViewModel = hiltViewModel(activity)
                    LaunchedEffect(currentRoute) {
                        // Compares the route pattern of the top entry with Screen.Player.route, so
                        // it is true only on the player destination and is checked again after
                        // every navigation.
                        dismissLiveTvOnPlayerScreen(currentRoute == Screen.Player.route, liveTvPlayerViewModel)
                    }
                    // An entry of the launcher's continue-watching row opens its title once signed in.
                    LaunchedEffect(navController, launcherRequest) {
                        // Runs again only if the nav controller or the request changes; a null
                        // request does nothing.
                        val request = launcherRequest ?: return@LaunchedEffect
                        // Inside this branch isAuthenticated is known to be non-null, and a
                        // signed-out start leaves the request unopened.
                        if (!isAuthenticated) return@LaunchedEffect
                        // Season and episode are passed through, so a continue-watching entry can
                        // open Details at a given episode.
                        navController.navigate(Screen.Details.createRoute(request.mediaType, request.tmdbId, request.season, request.episode))
                        // Called only after the navigate call, so the handled signal never comes
                        // before the title is opened.
                        onLauncherRequestHandled()
                    }
                    LaunchedEffect(navController) {
                        // The value current before collection is stored as the baseline, so the
                        // value the StateFlow replays at once is the one already seen. If the
                        // count is 2 at start, only a later 3 is new.
                        val seen = Ref.IntRef().apply { element = seenCount.value }
                        seenCount.collect(ZenvariaAppSeenCountCollector(seen, navController))
                    }
                }
                // Remembered without a key, so it lasts for the whole root; null means nothing is
                // shown.
                val activeAppNotif = remember { mutableStateOf<AppNotification?>(null) }
                // Keyed on the flow, so the collector lives as long as the same SharedFlow is
                // passed and the root stays composed.
                LaunchedEffect(notifications) { notifications.collect(ZenvariaAppNotificationCollector(activeAppNotif)) }
                // Sits outside the isAuthenticated branch, so notifications also appear on the
                // waiting frame, centred at the top of the screen.
                AnimatedVisibility(
                    visible = activeAppNotif.value != null,
                    modifier = Modifier.align(Alignment.TopCenter),
                ) {
                    // Gets the MutableState itself rather than its value, so the shown content can
                    // read the notification and clear it.
                    AnimatedAppNotificationContent(activeAppNotif)
                }
            }
        }
    }
}
