/*
 * Returns the home screen's catalog configs after re-syncing them with installed addons,
 * home-server candidates and preinstalled defaults. If any step throws, the stored catalogs are
 * read instead, and defaults are used if that also fails.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.CatalogConfig
import com.zenvaria.tv.data.repository.CollectionTemplateManifest
import kotlinx.coroutines.flow.first

internal suspend fun HomeViewModel.loadSavedCatalogs(): List<CatalogConfig> {
    return runCatching {
        // Removal runs before the addon list is read, so the sync below never sees these addons.
        streamRepository.removeCustomAddonsByUrl(
            CollectionTemplateManifest.autoInstalledAddonUrls() + listOf("https://pastebin.com/raw/P4gfd98n")
        )
        val installedAddons = streamRepository.getInstalledAddons().first()
        catalogRepository.syncAddonCatalogs(installedAddons)
        val homeServerCandidates = homeServerRepository.getCatalogCandidates()
        catalogRepository.syncHomeServerCatalogs(homeServerCandidates)
        // Defaults are ensured after both syncs, so the final read reflects every change made
        // above.
        catalogRepository.ensurePreinstalledDefaults(mediaRepository.getDefaultCatalogConfigs())
        catalogRepository.getCatalogs()
    }.getOrElse {
        // Fall back to the stored catalogs, then to the defaults.
        runCatching { catalogRepository.getCatalogs() }
            .getOrElse { mediaRepository.getDefaultCatalogConfigs() }
    }
}
