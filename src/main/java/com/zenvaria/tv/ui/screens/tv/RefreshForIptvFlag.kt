package com.zenvaria.tv.ui.screens.tv

/**
 * Takes no input, so every call issues the same refresh.
 */
internal fun TvViewModel.refreshForIptvFlag() {
    // Soft refresh once the IPTV refresh flag is seen.
    refresh(true, false, false)
}
