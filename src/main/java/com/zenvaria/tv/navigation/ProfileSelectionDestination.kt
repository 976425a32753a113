/*
 * Builds the profile-selection route's composable content: choosing a profile opens Home, and
 * adding a profile does nothing.
 */
package com.zenvaria.tv.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenvaria.tv.ui.screens.profile.ProfileSelectionScreen

internal fun profileSelectionDestination(
  navController: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
  val onHome = remember(navController) {
    {
      navController.navigate(Screen.Home.route) {
        // With inclusive set to true, the selection screen itself is popped too, so pressing Back
        // on Home does not return here.
        popUpTo(route = Screen.ProfileSelection.route) {
          inclusive = true
        }
      }
      Unit
    }

  }
  val doNothing = remember {
    {
      // A remembered no-op keeps the same lambda instance across recompositions.
      Unit
    }
  }
  ProfileSelectionScreen(onProfileSelected = onHome, onAddProfile = doNothing)
}
