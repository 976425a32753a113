/*
 * Holds every argument of one app composable call, including the four trailing Int values, and
 * replays them through restartZenvariaAppAfterAuthCheck when invoked as a (Composer, Int)
 * function. The captured values are read-only properties fixed at construction, so each invocation
 * passes the same repository instances, callbacks and flow objects; only what those flows
 * currently hold can differ between calls. The list, map and flow properties are star-projected,
 * so this class never reads their elements and only passes them on.
 */
package com.zenvaria.tv

import androidx.compose.runtime.Composer
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.repository.AuthRepository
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
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

// Restart lambda that re-invokes the app composable with the captured arguments.
class ZenvariaAppAfterAuthCheckRestartLambda(
    val authRepository: AuthRepository,
    val profileRepository: ProfileRepository,
    val traktRepository: TraktRepository,
    val profileManager: ProfileManager,
    val watchHistoryRepository: WatchHistoryRepository,
    val watchlistRepository: WatchlistRepository,
    val iptvRepository: IptvRepository,
    val launcherContinueWatchingRepository: LauncherContinueWatchingRepository,
    val isTvDevice: Boolean,
    val isAuthenticated: Boolean?,
    val launcherRequest: LauncherContinueWatchingRequest?,
    val onExitApp: () -> Unit,
    val preloadedCategories: List<*>,
    val preloadedHeroItem: MediaItem?,
    val preloadedHeroLogoUrl: String?,
    val preloadedLogoCache: Map<*, *>,
    val onLauncherRequestHandled: () -> Unit,
    val episeerrPollManager: EpiseerrPollManager,
    val notificationPollManager: NotificationPollManager,
    val routeRequests: StateFlow<*>,
    val seenCount: StateFlow<*>,
    val notifications: SharedFlow<*>,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val default: Int,
) : Function2<Composer, Int, Any?> {
    /**
     * The composer and force received here are appended after all captured arguments, and whatever
     * the restart function returns is handed back unchanged. The nullable values isAuthenticated,
     * launcherRequest, preloadedHeroItem and preloadedHeroLogoUrl are forwarded as null without
     * any check.
     */
    override fun invoke(composer: Composer, force: Int): Any? {
        // The order must match restartZenvariaAppAfterAuthCheck's parameters exactly. Swapping same-typed
        // neighbours, such as the two callbacks, StateFlows or Int masks, would still compile
        // silently.
        return restartZenvariaAppAfterAuthCheck(authRepository, profileRepository, traktRepository, profileManager, watchHistoryRepository, watchlistRepository, iptvRepository, launcherContinueWatchingRepository, isTvDevice, isAuthenticated, launcherRequest, onExitApp, preloadedCategories, preloadedHeroItem, preloadedHeroLogoUrl, preloadedLogoCache, onLauncherRequestHandled, episeerrPollManager, notificationPollManager, routeRequests, seenCount, notifications, changed, changed1, changed2, default, composer, force)
    }
}
