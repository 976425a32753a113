/*
 * Builds a Coil ImageLoader through the OkHttpProvider factory, using the view model's context.
 */
package com.zenvaria.tv.ui.screens.settings

import coil.ImageLoader

import com.zenvaria.tv.network.OkHttpProvider

internal fun SettingsViewModel.createImageLoader(): ImageLoader {
    return OkHttpProvider.createCoilImageLoader(context)
}
