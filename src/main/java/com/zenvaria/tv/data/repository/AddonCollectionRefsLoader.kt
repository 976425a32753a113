/*
 * Loads one page of media references from an installed addon catalog named by a collection source
 * config. It returns an empty list when the config's type or catalog id is blank, when no
 * installed addon matches, or when the paged repository load throws.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.CollectionSourceConfig
import com.zenvaria.tv.data.model.MediaType

internal class AddonCollectionRefsLoader(
    private val source: CollectionSourceConfig,
    private val repository: MediaRepository,
    private val offset: Int,
    private val limit: Int,
) {
    suspend operator fun invoke(): List<Pair<MediaType, Int>> {
        val type = source.addonCatalogType?.trim().orEmpty()
        val catalogId = source.addonCatalogId?.trim().orEmpty()
        // Both values are trimmed first, so a whitespace-only type or catalog id also ends here.
        if (type.isBlank() || catalogId.isBlank()) return emptyList()
        val streamRepo = repository.streamRepository
        // The configured addonId is passed along with type and catalog; a null result returns
        // before any page load.
        val addonId = streamRepo.findInstalledAddonIdForCatalog(type, catalogId, source.addonId) ?: return emptyList()
        return runCatching {
            repository.loadPagedAddonCollectionRefs(
                MediaRepository.AddonCatalogDescriptor(
                    addonId = addonId,
                    type = type,
                    catalogId = catalogId
                ),
                offset = offset,
                limit = limit
            )
        }.getOrNull() ?: emptyList()
    }
}
