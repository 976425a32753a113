/*
 * Uninstalls each installed addon whose normalized url matches one of the given urls after
 * install-url resolution, saves the shorter list and reports whether anything was removed.
 */
package com.zenvaria.tv.data.repository

import kotlinx.coroutines.flow.first

internal class RemoveCustomAddonsByUrl(
    private val urls: List<String>,
    private val repository: StreamRepository
) {
    suspend operator fun invoke(): Boolean {
        // Inputs that fail to resolve or resolve to blank are dropped without aborting the rest.
        val normalizedTargets = urls
            .mapNotNull { raw ->
                runCatching { repository.resolveAddonInstallUrl(raw) }
                    .getOrNull()
                    ?.takeIf { it.isNotBlank() }
            }
            .distinct()
            .toSet()

        // Returns false without reading or saving addons when no input survived.
        if (normalizedTargets.isEmpty()) return false

        val current = repository.installedAddons.first()
        // Installed urls go through normalizeAddonInputUrl, so a match needs it to yield the same
        // string as resolveAddonInstallUrl; null or failing urls never match.
        val toRemove = current.filter { addon ->
            val normalizedAddonUrl = addon.url
                ?.let { runCatching { repository.normalizeAddonInputUrl(it) }.getOrNull() }
            normalizedAddonUrl != null && normalizedAddonUrl in normalizedTargets
        }

        if (toRemove.isEmpty()) return false

        // Removal goes by id, so every entry sharing a matched id is dropped.
        val removeIds = toRemove.map { it.id }.toSet()
        val updated = current.filterNot { it.id in removeIds }
        repository.saveAddons(updated)
        return true
    }
}
