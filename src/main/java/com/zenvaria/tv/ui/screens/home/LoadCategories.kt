/*
 * Builds the ordered list of home rows from the saved catalog configs. Repository rows are merged
 * with the caller's current rows and the preserved favorite, installed-apps and camera rows.
 * Preinstalled configs without a source URL reuse those rows. Those with a source URL load in
 * parallel up to initialMdblistCatalogCount, and the rest become empty placeholders kept in
 * deferredCatalogBatch. Custom catalogs load concurrently under a shared semaphore and fall back
 * to earlier non-empty rows, and the result follows saved config order with withTop10CapIfNeeded
 * applied.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.CatalogConfig
import com.zenvaria.tv.data.model.CatalogPlacement
import com.zenvaria.tv.data.model.CatalogSourceType
import com.zenvaria.tv.data.model.Category
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Semaphore

/**
 * Load and organize categories from saved catalog config.
 */
internal suspend fun HomeViewModel.loadCategories(
    savedCatalogs: List<CatalogConfig>,
    currentBaseCategories: List<Category>,
    preservedOnNow: Category?,
    preservedCameras: Category?
): List<Category> {
    // A failing repository call yields an empty list rather than aborting, which lets the later
    // fallback steps use current or last resolved rows.
    val baseCategories = try {
        mediaRepository.getHomeCategories()
    } catch (e: Throwable) {
        emptyList()
    }
    // Later writes replace earlier ones: fresh repository rows override current rows with the same
    // id, and the preserved and installed-apps rows override both, while the linked map keeps
    // first-insertion order.
    val baseById = linkedMapOf<String, Category>()
    currentBaseCategories.forEach { baseById[it.id] = it }
    baseCategories.forEach { baseById[it.id] = it }
    preservedOnNow?.let { baseById["favorite_tv"] = it }
    baseById["installed_apps"] = buildInstalledAppsCategory()
    preservedCameras?.let { baseById["cameras"] = it }

    // Home rails respect per-catalog visibility settings; hidden catalogs are filtered out here.
    val tmdbPreinstalledCategories = savedCatalogs
        .filter { config ->
            !config.isHidden &&
                config.placement != CatalogPlacement.DISCOVER &&
                config.placement != CatalogPlacement.SEARCH &&
                config.isPreinstalled
        }
        .filter { it.sourceUrl.isNullOrBlank() }
        .filter { !isCollectionRailConfig(it) && !isCollectionTileConfig(it) }
        .mapNotNull { cfg ->
            val category = baseById[cfg.id] ?: return@mapNotNull null
            // The config title wins only when it is non-blank and differs, so an empty saved title
            // keeps the category's own title.
            if (cfg.title.isNotBlank() && cfg.title != category.title) {
                category.copy(title = cfg.title)
            } else {
                category
            }
        }

    val mdblistCatalogConfigs = savedCatalogs
        .filter { config ->
            !config.isHidden &&
                config.placement != CatalogPlacement.DISCOVER &&
                config.placement != CatalogPlacement.SEARCH &&
                config.isPreinstalled
        }
        .filter { it.sourceUrl?.isNotBlank() == true }
        .filter { !isCollectionRailConfig(it) && !isCollectionTileConfig(it) }

    // For example, with five URL-backed configs and a count of two, the first two load now and the
    // other three are deferred.
    val initialMdblistCatalogConfigs = mdblistCatalogConfigs.take(initialMdblistCatalogCount)
    val deferredMdblistCatalogConfigs = mdblistCatalogConfigs.drop(initialMdblistCatalogConfigs.size)

    // coroutineScope returns only after every async load finishes, and a null result from
    // loadCatalogCategory drops that row.
    val initialMdblistCategories = coroutineScope {
        initialMdblistCatalogConfigs
            .map { config ->
                async(networkDispatcher) {
                    loadCatalogCategory(config)
                }
            }
            .awaitAll()
            .filterNotNull()
    }

    // Placeholders hold each deferred row's id and title with no items, so the row keeps its place
    // until its data arrives.
    val deferredMdblistCategories = deferredMdblistCatalogConfigs.map { config ->
        Category(id = config.id, title = config.title, items = emptyList())
    }

    val allPreinstalledCategories = (
        tmdbPreinstalledCategories +
            initialMdblistCategories +
            deferredMdblistCategories
        ).associateBy { it.id }

    // Loaded by mergeDeferredCategories once the rows are shown.
    deferredCatalogBatch = deferredMdblistCatalogConfigs

    // Walking savedCatalogs again restores the user's order, which mixes the TMDB, loaded and
    // placeholder rows; ids with no built row are skipped.
    val preinstalledCategories = savedCatalogs
        .filter { it.isPreinstalled && !isCollectionRailConfig(it) && !isCollectionTileConfig(it) }
        .mapNotNull { allPreinstalledCategories[it.id] }

    // Load custom catalogs in PARALLEL using async.
    // The fallback below preserves existing rails when a refresh fails.
    val customCatalogConfigs = savedCatalogs.filter { config ->
        !config.isHidden &&
            config.placement != CatalogPlacement.DISCOVER &&
            config.placement != CatalogPlacement.SEARCH &&
            isCustomCatalogConfig(config)
    }
    // One permit on low-RAM devices, otherwise two, shared by every custom load launched below.
    val customLoadSemaphore = Semaphore(if (isLowRamDevice) 1 else 2)

    // Each custom row is shown as soon as it loads, among the rows already shown.
    val customIds = customCatalogConfigs.mapTo(HashSet()) { it.id }
    // A concurrent map because entries are written from parallel coroutines on networkDispatcher.
    val loadedById = ConcurrentHashMap<String, Category>()
    val existingCustomById = currentBaseCategories.filter { it.id in customIds && it.items.isNotEmpty() }.associateBy { it.id }
    // Shared mutable timestamp across all custom loads, starting far in the past yet leaving room
    // to subtract it from a current time without overflow.
    val lastCustomCatalogPublishMs = Ref.LongRef().apply { element = Long.MIN_VALUE / 2 }
    coroutineScope {
        customCatalogConfigs.map { config ->
            async(networkDispatcher) {
                loadCustomCatalogEntry(customLoadSemaphore, loadedById, config, lastCustomCatalogPublishMs, customIds,
                    existingCustomById, preinstalledCategories.associateBy { it.id })
            }
        }.awaitAll()
    }
    // Keeps config order and omits configs whose load stored nothing.
    val customCategories = customCatalogConfigs.mapNotNull { loadedById[it.id] }

    // Non-empty rows already on screen for custom ids serve as the fallback when a refresh returns
    // nothing.
    val stickyCustomCategories = currentBaseCategories.filter { category ->
        customCatalogConfigs.any { it.id == category.id } && category.items.isNotEmpty()
    }

    val mergedById = linkedMapOf<String, Category>()
    preinstalledCategories.forEach { mergedById[it.id] = it }
    val customById = customCategories.associateBy { it.id }
    val stickyById = stickyCustomCategories.associateBy { it.id }
    customCatalogConfigs.forEach { config ->
        // Prefer fresh data; fall back to the previously loaded rail when we have one.
        val resolved = customById[config.id]?.takeIf { it.items.isNotEmpty() } ?: stickyById[config.id] ?: customById[config.id]
        if (resolved != null) mergedById[resolved.id] = resolved
    }
    // With no preinstalled rows, the fallback tries fresh base rows, then current rows, then
    // lastResolvedBaseCategories, and putIfAbsent keeps custom rows already merged.
    if (preinstalledCategories.isEmpty()) {
        val lastGoodPreinstalled = baseCategories.ifEmpty { currentBaseCategories }
            .ifEmpty { lastResolvedBaseCategories }
        lastGoodPreinstalled.forEach { mergedById.putIfAbsent(it.id, it) }
    }
    // Matched only against trimmed, lowercased titles of non-preinstalled rows.
    val serviceTitleBlocklist = setOf(
        "netflix",
        "prime video",
        "prime",
        "apple tv+",
        "apple tv plus",
        "apple tv",
        "disney+",
        "disney plus",
        "paramount+",
        "paramount plus",
        "hbo max",
        "max",
        "hulu",
        "shudder",
        "jiohotstar",
        "sonyliv",
        "sky",
        "crunchyroll",
        "peacock"
    )

    // Preserve the user's configured order, including TMDB categories; hidden catalogs stay out,
    // also when the fallback above brought their rows back.
    val orderedConfigs = savedCatalogs
        .filter { !it.isHidden && !isCollectionRailConfig(it) && !isCollectionTileConfig(it) }
    // Rows absent from mergedById are skipped, and empty rows are dropped unless they come from an
    // ADDON or HOME_SERVER source.
    return orderedConfigs.mapNotNull { config ->
        val category = mergedById[config.id] ?: return@mapNotNull null
        // Addon and home-server rows stay (empty) even when they return nothing.
        val isUserConfiguredRow = config.sourceType == CatalogSourceType.ADDON ||
            config.sourceType == CatalogSourceType.HOME_SERVER

        // Drop separate provider-homepage rails (Netflix, Prime, etc.).
        if (!config.isPreinstalled) {
            // Locale.US keeps lowercasing independent of the device locale, so titles compare the
            // same everywhere.
            val normalizedTitle = category.title.trim().lowercase(Locale.US)
            if (normalizedTitle in serviceTitleBlocklist) return@mapNotNull null
            if (category.items.isEmpty() && !isUserConfiguredRow) return@mapNotNull null
            withTop10CapIfNeeded(category)
        } else {
            if (category.items.isEmpty() && !isUserConfiguredRow) return@mapNotNull null
            withTop10CapIfNeeded(category)
        }
    }.toMutableList()
}
