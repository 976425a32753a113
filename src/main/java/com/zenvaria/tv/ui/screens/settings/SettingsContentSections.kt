/*
 * Draws the settings rows for three sections, Live TV, Addons and Catalogs, and draws nothing for
 * any other section. Rows that need text call openInput with an InputRequest whose confirm lambda
 * saves through the view model. The other rows call the view model directly on click. For
 * catalogs, collections that belong to a collection rail are left out of the list and are reached
 * through the rail's extra row, which calls openServices.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.runtime.Composable
import com.zenvaria.tv.data.model.CatalogConfig
import com.zenvaria.tv.data.model.CatalogKind
import com.zenvaria.tv.ui.components.CardLayoutMode
import com.zenvaria.tv.ui.components.rememberCatalogueRowLayoutMode

/** Rows of the Live TV, addons and catalogs sections. */
@Composable
internal fun ContentSectionRows(
    section: SettingsSection,
    uiState: SettingsUiState,
    viewModel: SettingsViewModel,
    openServices: (CatalogConfig) -> Unit,
    openInput: (InputRequest) -> Unit,
) {
    val icon = section.icon
    when (section) {
        SettingsSection.LIVE_TV -> {
            // The dialog values arrive in label order, so it[0] is the playlist URL and it[1] the
            // EPG URL. Returning true closes the dialog.
            MobileSettingsRow(icon, "M3U Playlist", uiState.iptvM3uUrl.ifBlank { null }, if (uiState.iptvM3uUrl.isBlank()) "Not set" else "Set", onClick = {
                openInput(InputRequest("M3U Playlist", listOf("Playlist URL", "EPG URL"), listOf(uiState.iptvM3uUrl, uiState.iptvEpgUrl)) {
                    viewModel.saveIptvConfig(it[0], it[1]); true
                })
            })
            // Same two-field pattern: it[0] is the portal URL and it[1] the MAC address, and the
            // dialog always closes on confirm.
            MobileSettingsRow(icon, "Stalker Portal", uiState.iptvStalkerUrl.ifBlank { null }, if (uiState.iptvStalkerUrl.isBlank()) "Not set" else "Set", onClick = {
                openInput(InputRequest("Stalker Portal", listOf("Portal URL", "MAC address"), listOf(uiState.iptvStalkerUrl, uiState.iptvStalkerMac)) {
                    viewModel.saveStalkerConfig(it[0], it[1]); true
                })
            })
            // Playlist rows only show each playlist's name and its On or Off state; their click
            // does nothing.
            uiState.iptvPlaylists.forEach { playlist ->
                MobileSettingsRow(icon, playlist.name, null, if (playlist.enabled) "On" else "Off", onClick = {})
            }
            // An IPTV error, when present, replaces the status message as the subtitle. A click
            // forces both the cache reload and the guide refresh.
            MobileSettingsRow(
                Icons.Default.Refresh, "Channels",
                uiState.iptvError ?: uiState.iptvStatusMessage,
                "${uiState.iptvChannelCount} / ${uiState.iptvProgrammeCount} guide",
                onClick = { viewModel.refreshIptv(forceReloadCache = true, forceRefreshEpg = true) },
            )
        }
        SettingsSection.ADDONS -> {
            // The addon's name falls back to its id when there is no manifest, and a click removes
            // the addon at once.
            uiState.addons.forEach { addon ->
                MobileSettingsRow(icon, addon.manifest?.name ?: addon.id, addon.url, "Remove", onClick = { viewModel.removeAddon(addon) })
            }
            MobileSettingsRow(Icons.Default.Add, "Install Addon", "Manifest URL of a stream or catalog addon", "", onClick = {
                openInput(InputRequest("Install Addon", listOf("Addon URL"), listOf("")) { viewModel.installAddon(it.first()); true })
            })
        }
        SettingsSection.CATALOGS -> {
            // A collection rail's collections are shown and hidden in its services dialog.
            val railGroups = uiState.allCatalogsForPicker.filter { it.kind == CatalogKind.COLLECTION_RAIL }.map { it.collectionGroup ?: it.id }.toSet()
            // setCatalogEnabled gets isHidden as the new enabled flag, so each click flips the
            // catalog: a hidden catalog turns on and a shown one turns off.
            uiState.allCatalogsForPicker.filter { it.kind != CatalogKind.COLLECTION || it.collectionGroup !in railGroups }.forEach { catalog ->
                MobileSettingsRow(icon, catalog.title, catalog.placement.name.lowercase(), if (catalog.isHidden) "Off" else "On", onClick = {
                    viewModel.setCatalogEnabled(catalog, catalog.isHidden)
                })
                if (catalog.kind == CatalogKind.COLLECTION_RAIL) {
                    MobileSettingsRow(Icons.Default.ViewModule, "${catalog.title} services", null, "", onClick = { openServices(catalog) })
                }
                if (!catalog.isHidden && catalog.kind != CatalogKind.COLLECTION_RAIL) {
                    // The layout mode is read per catalog row key, and the row's label shows it.
                    // The click leaves the change to the view model.
                    val layout = rememberCatalogueRowLayoutMode(catalog.catalogueLayoutRowKey())
                    MobileSettingsRow(Icons.Default.ViewModule, "${catalog.title} cards", null,
                        if (layout == CardLayoutMode.POSTER) "Poster" else "Landscape", onClick = { viewModel.toggleCatalogRowLayout(catalog) })
                }
            }
        }
        else -> Unit
    }
}
