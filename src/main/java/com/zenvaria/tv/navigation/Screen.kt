package com.zenvaria.tv.navigation

import android.net.Uri
import com.zenvaria.tv.data.model.MediaType

/**
 * The app's navigation routes. Routes with arguments build their concrete path with createRoute.
 * Settings and Tv take only optional query arguments, so their plain [route] navigates too.
 */
sealed class Screen(val route: String) {
    object Home : Screen("home")
    object Login : Screen("login")
    object ProfileSelection : Screen("profile_selection")
    // Optional Boolean argument "autoCloudAuth" (default false).
    object Settings : Screen("settings")
    object Search : Screen("search")
    object Discover : Screen("discover")
    object Cameras : Screen("cameras")
    object AllApps : Screen("all_apps")

    // ZenvariaAppRouteCollector navigates to the bare "tv" path, so both arguments are optional.
    object Tv : Screen("tv") {
        fun createRoute(channelId: String? = null, streamUrl: String? = null): String {
            if (channelId == null && streamUrl == null) return "tv"
            return "tv?channelId=${Uri.encode(channelId.orEmpty())}&streamUrl=${Uri.encode(streamUrl.orEmpty())}"
        }
    }

    object Details : Screen("details/{mediaType}/{mediaId}?season={season}&episode={episode}") {
        fun createRoute(mediaType: MediaType, mediaId: Int, season: Int? = null, episode: Int? = null): String {
            val base = "details/${mediaType.name}/$mediaId"
            return if (season != null && episode != null) "$base?season=$season&episode=$episode" else base
        }
    }

    object CollectionDetails : Screen("collection/{catalogId}") {
        fun createRoute(catalogId: String) = "collection/${Uri.encode(catalogId)}"
    }

    object CameraPlayer : Screen("camera_player?streamUrl={streamUrl}&cameraName={cameraName}") {
        fun createRoute(streamUrl: String, cameraName: String) =
            "camera_player?streamUrl=${Uri.encode(streamUrl)}&cameraName=${Uri.encode(cameraName)}"
    }

    // The player of a title: season/episode -1 for a film, startPositionMs -1 for "resume where saved";
    // imdbId and streamUrl may be empty (the player resolves the id and searches the sources itself).
    object Player : Screen(
        "player/{mediaType}/{mediaId}?season={season}&episode={episode}&imdbId={imdbId}&title={title}" +
            "&poster={poster}&backdrop={backdrop}&startPositionMs={startPositionMs}&streamUrl={streamUrl}"
    ) {
        fun createRoute(
            mediaType: MediaType, mediaId: Int, imdbId: String?, title: String, season: Int? = null, episode: Int? = null,
            posterPath: String? = null, backdropPath: String? = null, startPositionMs: Long? = null, streamUrl: String? = null
        ): String = "player/${mediaType.name}/$mediaId?season=${season ?: -1}&episode=${episode ?: -1}" +
            "&imdbId=${Uri.encode(imdbId.orEmpty())}&title=${Uri.encode(title)}&poster=${Uri.encode(posterPath.orEmpty())}" +
            "&backdrop=${Uri.encode(backdropPath.orEmpty())}&startPositionMs=${startPositionMs ?: -1}&streamUrl=${Uri.encode(streamUrl.orEmpty())}"
    }
}
