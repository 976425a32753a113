/*
 * Lists the installed launchable apps in an adaptive grid and starts an app when its card is
 * clicked. The list is read once, and each card launches its package through ContentRowAppLaunch.
 */
package com.zenvaria.tv.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Every launchable app, by label; a tap launches it. */
@Composable
fun AllAppsScreen() {
    val context = LocalContext.current
    // remember has no key, so the list is read only on first composition; an app installed while
    // the screen is open appears only after the screen is left and opened again.
    val apps = remember { installedApps(context) }
    Column(Modifier.fillMaxSize().background(Color(0xFF0B0B0B)).padding(48.dp).testTag("all_apps_screen")) {
        Text("All apps", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        // Fits as many columns of at least 160 dp as the width allows: at 1000 dp, (1000 + 16) /
        // (160 + 16) is about 5.8, so 5 columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(160.dp),
            contentPadding = PaddingValues(top = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            items(apps.size) { index ->
                val (pkg, label) = apps[index]
                // isFocused is always false and onFocused does nothing, so no card is drawn as
                // focused; with a null pre-launch callback, the click only launches the app.
                AppLauncherCard(pkg, label, isFocused = false, onClick = ContentRowAppLaunch(null, context, pkg), onFocused = {})
            }
        }
    }
}
