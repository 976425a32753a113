/*
 * Fetches a Trakt device code from the Trakt repository and returns it.
 */
package com.zenvaria.tv.ui.screens.settings

import com.zenvaria.tv.data.api.TraktDeviceCode

internal suspend fun SettingsViewModel.fetchTraktDeviceCode(): TraktDeviceCode {
    return traktRepository.getDeviceCode()
}
