/*
 * Builds the settings route's composable content. It reads an optional autoCloudAuth flag from the
 * back-stack entry's arguments, which falls back to false when no arguments are present. It then
 * hands SettingsScreen callbacks that forward to the supplied navigation functions. Each callback
 * is remembered against the function it wraps, so it is rebuilt only when that function changes.
 */
package com.zenvaria.tv.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenvaria.tv.data.model.Profile
import com.zenvaria.tv.ui.screens.settings.SettingsScreen

internal fun settingsDestination(
  profile: Profile?,
  navigateHome: () -> Unit,
  navigateTopLevel: (String) -> Unit,
  onSwitchProfile: () -> Unit,
  navController: NavHostController,
  goBack: () -> Unit
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
  val autoCloudAuth = backStackEntry.arguments?.getBoolean("autoCloudAuth") ?: false
  val onHome = remember(navigateHome) {
    {
      navigateHome()
      Unit
    }
  }
  val onSearch = remember(navigateTopLevel) {
    {
      navigateTopLevel(Screen.Search.route)
      Unit
    }
  }
  val onTv = remember(navigateTopLevel) {
    {
      // Tv builds its route through createRoute() instead of a fixed route string.
      navigateTopLevel(Screen.Tv.createRoute())
      Unit
    }
  }
  val onDiscover = remember(navigateTopLevel) {
    {
      navigateTopLevel(Screen.Discover.route)
      Unit
    }
  }
  val onCameras = remember(navigateTopLevel) {
    {
      navigateTopLevel(Screen.Cameras.route)
      Unit
    }
  }
  // Switching profile leaves the home screen off the back stack.
  val switchProfile = remember(onSwitchProfile, navController) {
    {
      // The profile change is requested before navigation, so it starts ahead of the selection
      // screen opening.
      onSwitchProfile()
      navController.navigate(Screen.ProfileSelection.route) {
        // Home and every entry above it, including this settings entry, are popped.
        popUpTo(route = Screen.Home.route) {
          inclusive = true
        }
      }

      Unit
    }

  }

  SettingsScreen(
    currentProfile = profile,
    autoCloudAuth = autoCloudAuth,
    onNavigateToHome = onHome,
    onNavigateToSearch = onSearch,
    onNavigateToTv = onTv,
    onNavigateToDiscover = onDiscover,
    onNavigateToCameras = onCameras,
    onSwitchProfile = switchProfile,
    onBack = goBack
  )
}
