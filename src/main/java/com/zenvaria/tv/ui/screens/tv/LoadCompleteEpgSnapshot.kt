/*
 * Reloads the snapshot with a forced EPG refresh and full programme data, without forcing the
 * network, and prints progress to stderr.
 */
package com.zenvaria.tv.ui.screens.tv

import com.zenvaria.tv.data.model.IptvSnapshot

internal suspend fun TvViewModel.backfillCompleteEpgSnapshot(): IptvSnapshot {
    return iptvRepository.loadSnapshot(
        forceNetwork = false,
        forceEpgRefresh = true,
        includeProgrammes = true,
        preloadNearChannels = false,
        onProgress = { p ->
            System.err.println("[EPG-Complete] ${p.message} ${p.percent ?: ""}".trim())
        }
    )
}
