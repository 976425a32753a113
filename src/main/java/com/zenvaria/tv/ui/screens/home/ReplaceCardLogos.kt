/*
 * Passes the cached logo map unchanged to replaceCardLogoState.
 */
package com.zenvaria.tv.ui.screens.home

internal fun HomeViewModel.replaceCardLogos(cachedLogos: Map<String, String>) {
    replaceCardLogoState(cachedLogos)
}
