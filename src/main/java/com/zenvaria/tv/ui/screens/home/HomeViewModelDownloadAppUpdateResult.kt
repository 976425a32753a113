/*
 * Downloads an update's asset to the given file, publishing a Downloading status on each progress
 * callback.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.updater.AppUpdate
import com.zenvaria.tv.updater.UpdateStatus

import java.io.File

internal suspend fun HomeViewModel.downloadAppUpdateResult(update: AppUpdate, destinationFile: File) = apkDownloader.download(
        assetUrl = update.assetUrl,
        destinationFile = destinationFile
    ) { downloadedBytes, totalBytes ->
        val progress = totalBytes?.takeIf { it > 0 }?.let {
            (downloadedBytes.toFloat() / it.toFloat()).coerceIn(0f, 1f)
        }
        // Progress is null when the total is unknown or zero; 512 of 1024 bytes gives 0.5, clamped
        // to 0..1.
        updateStatusManager.updateStatus(UpdateStatus.Downloading(progress = progress, update = update))
    }
