package com.zenvaria.tv.ui.screens.home

/**
 * Forwards cachedLogos unchanged to replaceCardLogoState.
 */
private fun HomeViewModel.replaceCardLogos(cachedLogos: Map<String, String>) {
    replaceCardLogoState(cachedLogos)
}
