/*
 * Shows an offered app update as a dialog and as a one-line banner. The dialog's buttons call
 * HomeViewModel: Download starts the download, while Ignore, Later and an outside dismiss close
 * the dialog through dismissAppUpdate, with ignoreTag true only for Ignore. The banner takes its
 * text from the current UpdateStatus and draws nothing for any other status.
 */
package com.zenvaria.tv.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.zenvaria.tv.updater.UpdateStatus

/** The update dialog: download the new version, ignore its tag, or close it for now. */
@Composable
internal fun AppUpdateDialog(status: UpdateStatus.UpdateAvailable, viewModel: HomeViewModel) {
    val tag = status.update.tag
    // Back or an outside tap counts as Later, so the tag can prompt again.
    AlertDialog(
        onDismissRequest = { viewModel.dismissAppUpdate(tag, ignoreTag = false) },
        title = { Text("Update available") },
        text = { Text("Version $tag is available.") },
        confirmButton = { TextButton(onClick = { viewModel.downloadAppUpdate(status.update) }) { Text("Download") } },
        dismissButton = {
            TextButton(onClick = { viewModel.dismissAppUpdate(tag, ignoreTag = true) }) { Text("Ignore this version") }
            TextButton(onClick = { viewModel.dismissAppUpdate(tag, ignoreTag = false) }) { Text("Later") }
        },
        modifier = Modifier.testTag("app_update_dialog"),
    )
}

/** The line under the top bar while an update is offered, downloading or ready. */
@Composable
internal fun AppUpdateBanner(status: UpdateStatus, modifier: Modifier = Modifier) {
    // With progress 0.42 the text reads "Downloading <tag> 42%"; null progress shows an ellipsis.
    // Other statuses return before the Box, so no banner is drawn.
    val text = when (status) {
        is UpdateStatus.UpdateAvailable -> "Update ${status.update.tag} available"
        is UpdateStatus.Downloading -> "Downloading ${status.update.tag}" + (status.progress?.let { " ${(it * 100).toInt()}%" } ?: "…")
        is UpdateStatus.ReadyToInstall -> "Update ${status.update.tag} downloaded"
        is UpdateStatus.Error -> status.message
        else -> return
    }
    // The test tag lets UI tests find the banner.
    Box(modifier.background(Color(0xCC1E3A5F)).padding(horizontal = 16.dp, vertical = 6.dp).testTag("app_update_banner")) {
        Text(text, color = Color.White)
    }
}
