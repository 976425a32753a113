package com.zenvaria.tv.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenvaria.tv.ui.screens.login.LoginScreen

// Login route content: after a successful login the login screen is removed from the back stack.
internal fun loginDestination(
  navController: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
  val onLoginSuccess = remember(navController) {
    {
      navController.navigate(Screen.Home.route) {
        // Inclusive pop removes Login itself as well, so pressing Back on Home cannot return to
        // the login screen.
        popUpTo(route = Screen.Login.route) {
          inclusive = true
        }
      }

      Unit
    }

  }
  LoginScreen(onLoginSuccess = onLoginSuccess)
}
