/*
 * Resolves requested addon URLs, reuses any installed addon with a matching normalized URL, and
 * installs the rest, returning one result per distinct URL.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.Addon
import kotlinx.coroutines.flow.first

suspend fun StreamRepository.ensureCustomAddons(urls: List<String>): List<Result<Addon>> {
    val requested = urls
        .map { resolveAddonInstallUrl(it) }
        .filter { it.isNotBlank() }
        .distinct()
    // Empty or all-blank input returns before reading installed addons.
    if (requested.isEmpty()) return emptyList()

    val installed = getInstalledAddons().first()
    val installedByUrl = installed
        .mapNotNull { addon -> addon.url?.let { normalizeAddonInputUrl(it) }?.let { it to addon } }
        .toMap()

    return requested.map { url ->
        installedByUrl[url]?.let { existing ->
            Result.success(existing)
        } ?: addCustomAddon(url)
    }
}
