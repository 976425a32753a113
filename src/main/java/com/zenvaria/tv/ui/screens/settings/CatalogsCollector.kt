/*
 * Keeps the settings UI's catalog lists in step with the catalog flow, using the preinstalled
 * defaults when the list is empty.
 */
package com.zenvaria.tv.ui.screens.settings

import com.zenvaria.tv.data.model.CatalogConfig

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class CatalogsCollector(
    private val viewModel: SettingsViewModel
) : FlowCollector<List<CatalogConfig>> {
    override suspend fun emit(catalogs: List<CatalogConfig>) {
        val picker = if (catalogs.isEmpty()) {
            // The list returned here becomes the picker list in place of the empty one.
            viewModel.catalogRepository.ensurePreinstalledDefaults(
                viewModel.mediaRepository.getDefaultCatalogConfigs()
            )
        } else {
            catalogs
        }
        val visible = viewModel.visibleCatalogs(picker)
        val current = viewModel._uiState.value
        // Skips the update when both lists already match, so no redundant state is emitted.
        if (current.catalogs != visible || current.allCatalogsForPicker != picker) {
            viewModel._uiState.update { it.copy(
                catalogs = visible,
                allCatalogsForPicker = picker
            ) }
        }

    }
}
