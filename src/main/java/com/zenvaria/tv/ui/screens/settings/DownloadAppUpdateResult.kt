/*
 * Downloads the update's asset to dest and turns each progress callback into a Downloading status
 * carrying the update.
 */
package com.zenvaria.tv.ui.screens.settings

import com.zenvaria.tv.updater.AppUpdate
import com.zenvaria.tv.updater.UpdateStatus
import java.io.File

internal suspend fun SettingsViewModel.downloadAppUpdateResult(update: AppUpdate, dest: File): Result<File> {
    return apkDownloader.download(update.assetUrl, dest) { downloaded, total ->
        val progress = if (total != null && total > 0L) {
            (downloaded.toFloat() / total.toFloat()).coerceIn(0f, 1f)
        } else {
            null
        }
        updateStatusManager.updateStatus(UpdateStatus.Downloading(progress, update))
    }
}
