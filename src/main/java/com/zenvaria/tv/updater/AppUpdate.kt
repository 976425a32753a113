package com.zenvaria.tv.updater

/** The latest release the update feed names: its tag and the APK asset to download. */
data class AppUpdate(
    val tag: String,
    val assetUrl: String,
)
