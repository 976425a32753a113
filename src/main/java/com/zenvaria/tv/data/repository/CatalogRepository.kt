package com.zenvaria.tv.data.repository

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.zenvaria.tv.data.model.Addon
import com.zenvaria.tv.data.model.CatalogConfig
import com.zenvaria.tv.data.model.CatalogKind
import com.zenvaria.tv.data.model.CatalogPlacement
import com.zenvaria.tv.data.model.CatalogSourceType
import com.zenvaria.tv.util.settingsDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal fun String.toDisplayTitle(): String {
    // Hyphens become spaces: "top-rated  movies" gives "Top Rated Movies".
    val normalized = this.replace('-', ' ').split(' ').filter { it.isNotBlank() }
    val result = normalized.joinToString(" ") { token ->
        token.replaceFirstChar { it.uppercase(Locale.ROOT) }
    }
    return if (result.isBlank()) "Custom Catalog" else result
}

/**
 * The catalog rows the user has: the preinstalled defaults, addon catalogs, lists and collections, in
 * their saved order, stored in the settings store. Preinstalled and home-server rows are hidden per
 * profile; [getCatalogs] and [catalogs] give every config with isHidden set for the active profile.
 */
@Singleton
class CatalogRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val profileManager: ProfileManager,
) {
    val gson = Gson()
    private val catalogsKey = stringPreferencesKey("catalog_configs")

    fun hiddenPreinstalledKey(profileId: String) = stringPreferencesKey("hidden_preinstalled_catalogs_$profileId")
    fun hiddenHomeServerKey(profileId: String) = stringPreferencesKey("hidden_home_server_catalogs_$profileId")

    val catalogs: Flow<List<CatalogConfig>> = context.settingsDataStore.data.map(::withHiddenState).distinctUntilChanged()

    suspend fun getCatalogs(): List<CatalogConfig> = withHiddenState(context.settingsDataStore.data.first())

    suspend fun saveCatalogs(catalogs: List<CatalogConfig>) {
        context.settingsDataStore.edit { it[catalogsKey] = gson.toJson(catalogs) }
    }

    /** Adds the defaults not stored yet (after the stored ones), and returns the catalogs. */
    suspend fun ensurePreinstalledDefaults(defaults: List<CatalogConfig>): List<CatalogConfig> {
        context.settingsDataStore.edit { prefs ->
            val stored = decode(prefs[catalogsKey])
            val missing = defaults.filter { d -> stored.none { it.id == d.id } }
            if (missing.isNotEmpty()) prefs[catalogsKey] = gson.toJson(stored + missing)
        }
        return getCatalogs()
    }

    /**
     * One row per catalog of each enabled addon's manifest; rows of addons gone or disabled go, rows
     * kept keep their place, title and hidden state.
     */
    suspend fun syncAddonCatalogs(addons: List<Addon>) {
        val wanted = addons.filter { it.isEnabled && !it.url.isNullOrBlank() }.flatMap { addon ->
            addon.manifest?.catalogs.orEmpty().map { catalog ->
                CatalogConfig(
                    id = "addon_${addon.id}_${catalog.type}_${catalog.id}",
                    title = catalog.name?.takeIf { it.isNotBlank() } ?: catalog.id.toDisplayTitle(),
                    sourceType = CatalogSourceType.ADDON,
                    sourceUrl = addon.url,
                    sourceRef = "${catalog.type}/${catalog.id}",
                )
            }
        }
        replaceSourceRows(CatalogSourceType.ADDON, wanted)
    }

    /**
     * One row per movie or show section of the paired home servers; rows of sections gone go, rows
     * kept keep their place, title and hidden state.
     */
    suspend fun syncHomeServerCatalogs(candidates: List<HomeServerCatalogCandidate>) {
        val wanted = candidates.map { section ->
            CatalogConfig(
                id = "home_server_${section.connectionId}_${section.sectionKey}",
                title = section.title,
                sourceType = CatalogSourceType.HOME_SERVER,
                sourceRef = "${section.connectionId}/${section.sectionKey}",
            )
        }
        replaceSourceRows(CatalogSourceType.HOME_SERVER, wanted)
    }

    /** The stored catalog rows of [sourceType] become [wanted]: rows gone go, rows kept keep their place, new ones go last. */
    private suspend fun replaceSourceRows(sourceType: CatalogSourceType, wanted: List<CatalogConfig>) {
        context.settingsDataStore.edit { prefs ->
            val stored = decode(prefs[catalogsKey])
            // Collection tiles built on a source are the user's own and stay.
            val kept = stored.filter { it.sourceType != sourceType || it.kind != CatalogKind.CATALOG || wanted.any { w -> w.id == it.id } }
            val added = wanted.filter { w -> kept.none { it.id == w.id } }
            if (kept.size != stored.size || added.isNotEmpty()) prefs[catalogsKey] = gson.toJson(kept + added)
        }
    }

    suspend fun setHiddenPreinstalledCatalogIdsForActiveProfile(ids: List<String>) {
        val cleaned = ids.filter { it.isNotBlank() }.distinct()
        context.settingsDataStore.edit(HiddenPreinstalledCatalogIdsForActiveProfileEdit(cleaned, this, profileManager.currentProfileId.value))
    }

    suspend fun setHiddenPreinstalledCatalogIdsForProfile(profileId: String, ids: List<String>) {
        val cleaned = ids.filter { it.isNotBlank() }.distinct()
        context.settingsDataStore.edit(HiddenPreinstalledCatalogIdsForProfileEdit(cleaned, this, profileId.ifBlank { "default" }))
    }

    suspend fun setHiddenHomeServerCatalogIds(profileId: String, ids: List<String>) {
        val cleaned = ids.filter { it.isNotBlank() }.distinct()
        context.settingsDataStore.edit(HiddenHomeServerCatalogIdsEdit(cleaned, this, profileId.ifBlank { "default" }))
    }

    private fun withHiddenState(prefs: Preferences): List<CatalogConfig> {
        val profileId = profileManager.currentProfileId.value
        val hiddenPreinstalled = decodeIds(prefs[hiddenPreinstalledKey(profileId)])
        val hiddenHomeServer = decodeIds(prefs[hiddenHomeServerKey(profileId)])
        return decode(prefs[catalogsKey]).map { config ->
            when {
                config.isPreinstalled -> config.copy(isHidden = config.id in hiddenPreinstalled)
                config.sourceType == CatalogSourceType.HOME_SERVER -> config.copy(isHidden = config.id in hiddenHomeServer)
                else -> config
            }
        }
    }

    private fun decodeIds(json: String?): Set<String> =
        if (json.isNullOrBlank()) emptySet()
        else runCatching { gson.fromJson(json, Array<String>::class.java).toSet() }.getOrDefault(emptySet())

    @Suppress("SENSELESS_COMPARISON", "USELESS_ELVIS")
    private fun decode(json: String?): List<CatalogConfig> {
        if (json.isNullOrBlank()) return emptyList()
        val stored = runCatching { gson.fromJson(json, Array<CatalogConfig>::class.java).toList() }.getOrDefault(emptyList())
        // Gson leaves fields absent from older JSON null whatever their Kotlin type.
        return stored.filter { it.id != null && it.sourceType != null }.map { config ->
            config.copy(
                kind = config.kind ?: CatalogKind.CATALOG,
                placement = config.placement ?: CatalogPlacement.HOME,
                collectionSources = config.collectionSources ?: emptyList(),
                title = config.title ?: config.id,
            )
        }
    }
}
