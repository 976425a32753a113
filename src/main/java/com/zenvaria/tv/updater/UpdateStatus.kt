package com.zenvaria.tv.updater

import java.io.File

/** Where the app's update stands; Home and Settings show it. */
sealed class UpdateStatus {
    object Idle : UpdateStatus()
    object Checking : UpdateStatus()
    data class UpdateAvailable(val update: AppUpdate) : UpdateStatus()

    /** [progress] is 0–1, or null while the size is unknown. */
    data class Downloading(val progress: Float?, val update: AppUpdate) : UpdateStatus()
    data class ReadyToInstall(val file: File, val update: AppUpdate) : UpdateStatus()
    data class Error(val message: String) : UpdateStatus()
}
