/*
 * Shows the cameras tab as an adaptive grid of camera cards under the app top bar, driven by
 * CamerasViewModel's state. The screen has three states: a loading text, an error text (which also
 * covers an empty camera list), or the grid. When cameras first arrive, focus moves into the grid
 * so the D-pad starts there. Choosing a card passes its stream URL and display name to
 * onCameraPlayer.
 */
package com.zenvaria.tv.ui.screens.cameras

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.tv.material3.Text
import com.zenvaria.tv.data.model.Profile
import com.zenvaria.tv.ui.components.AppTopBar
import com.zenvaria.tv.ui.components.SidebarItem
import com.zenvaria.tv.ui.components.appTopBarContentTopInset
import com.zenvaria.tv.ui.screens.home.CameraCard
import com.zenvaria.tv.ui.focus.xadarrDpadFocusGroup
import com.zenvaria.tv.ui.skin.XadarrFocusableSurface
import com.zenvaria.tv.ui.skin.rememberXadarrCardShape
import com.zenvaria.tv.ui.theme.XadarrTheme

/** The cameras tab: the Frigate server's cameras; choosing one opens the camera player. */
@Composable
fun CamerasScreen(
    currentProfile: Profile?,
    onTopBarSelect: (SidebarItem?) -> Unit,
    onCameraPlayer: (String, String) -> Unit,
    viewModel: CamerasViewModel = hiltViewModel(),
) {
    // collectAsState recomposes the screen on every new CamerasUiState the view model publishes.
    val uiState by viewModel.uiState.collectAsState()
    val gridFocus = remember { FocusRequester() }
    // Keyed on a Boolean, this runs only when the list switches between empty and non-empty, not
    // on every state update. requestFocus throws while the requester is not attached to a composed
    // node, and runCatching drops that case.
    LaunchedEffect(uiState.cameras.isNotEmpty()) { if (uiState.cameras.isNotEmpty()) runCatching { gridFocus.requestFocus() } }
    Box(Modifier.fillMaxSize().background(XadarrTheme.colors.backgroundDark).testTag("cameras_screen")) {
        // Order matters: isLoading is checked before error, and the grid is reached only when
        // neither applies.
        when {
            uiState.isLoading -> Text("Loading cameras…", color = Color.White, modifier = Modifier.align(Alignment.Center))
            uiState.error != null -> Text(uiState.error.orEmpty(), color = Color.White, fontSize = 16.sp, modifier = Modifier.align(Alignment.Center))
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(260.dp),
                modifier = Modifier.fillMaxSize().padding(top = appTopBarContentTopInset).focusRequester(gridFocus).xadarrDpadFocusGroup(),
                contentPadding = PaddingValues(48.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The camera name is the item key, so names must be unique within the list, since
                // lazy grids reject duplicate keys.
                itemsIndexed(uiState.cameras, key = { _, camera -> camera.name }) { _, camera ->
                    XadarrFocusableSurface(
                        modifier = Modifier.size(260.dp, 146.dp),
                        shape = rememberXadarrCardShape(12.dp),
                        onClick = { onCameraPlayer(camera.streamUrl, camera.displayName) },
                    ) {
                        CameraCard(camera.displayName, camera.snapshotUrl, false) {
                            onCameraPlayer(camera.streamUrl, camera.displayName)
                        }
                    }
                }
            }
        }
        // The top bar is drawn after the content inside the Box, so it layers above the grid. The
        // bar always marks CAMERAS as selected and is not focused.
        AppTopBar(
            selectedItem = SidebarItem.CAMERAS,
            isSidebarFocused = false,
            focusedIndex = 0,
            profile = currentProfile,
            onSelect = onTopBarSelect,
        )
    }
}
