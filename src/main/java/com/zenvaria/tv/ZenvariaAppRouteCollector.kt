/*
 * Turns short route names from a flow into navigation destinations and navigates with
 * launchSingleTop; any name not listed is dropped silently.
 */
package com.zenvaria.tv

import androidx.navigation.NavHostController
import com.zenvaria.tv.navigation.Screen
import kotlinx.coroutines.flow.FlowCollector

internal class ZenvariaAppRouteCollector(private val navController: NavHostController) : FlowCollector<String> {
    override suspend fun emit(route: String) {
        // "live_tv" maps to the literal "tv" instead of a Screen route constant.
        val destination = when (route) {
            "home" -> Screen.Home.route
            "search" -> Screen.Search.route
            "discover" -> Screen.Discover.route
            "cameras" -> Screen.Cameras.route
            "live_tv" -> "tv"
            "settings" -> Screen.Settings.route
            else -> null
        }
        if (destination != null) {
            navController.navigate(destination) { launchSingleTop = true }
        }
    }
}
