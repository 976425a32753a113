package com.zenvaria.tv.data.repository

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zenvaria.tv.data.api.TmdbApi
import com.zenvaria.tv.data.api.TraktPublicListItem
import com.zenvaria.tv.data.api.TmdbExternalIds
import com.zenvaria.tv.data.api.TmdbListResponse
import com.zenvaria.tv.data.api.TmdbMediaItem
import com.zenvaria.tv.data.model.CastMember
import com.zenvaria.tv.data.model.CatalogConfig
import com.zenvaria.tv.data.model.CatalogSourceType
import com.zenvaria.tv.data.model.Category
import com.zenvaria.tv.data.model.Episode
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.model.CollectionSourceConfig
import com.zenvaria.tv.data.model.PersonDetails
import com.zenvaria.tv.data.model.Review
import com.zenvaria.tv.util.Constants
import java.time.LocalDate
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Titles, rows and details from TMDB, with an in-memory cache of the items already shown. */
@Singleton
class MediaRepository @Inject constructor(
    val tmdbApi: TmdbApi,
    private val homeServerRepository: HomeServerRepository,
) {
    /** One page of a catalog: its items and whether a further page exists. */
    class CategoryPageResult(val items: List<MediaItem>, val hasMore: Boolean)

    val apiKey: String get() = Constants.TMDB_API_KEY
    var contentLanguage: String = "en-US"

    private val itemCache = ConcurrentHashMap<String, MediaItem>()

    fun cacheItem(item: MediaItem) {
        itemCache["${item.mediaType}_${item.id}"] = item
    }

    /** The preinstalled home rows: those this repository builds itself and MDBList lists, in their default order. */
    fun getDefaultCatalogConfigs(): List<CatalogConfig> = listOf(
        CatalogConfig("trending_movies", "Trending Movies", CatalogSourceType.PREINSTALLED, isPreinstalled = true),
        CatalogConfig("trending_tv", "Trending Series", CatalogSourceType.PREINSTALLED, isPreinstalled = true),
        CatalogConfig("trending_anime", "Trending Anime", CatalogSourceType.PREINSTALLED, isPreinstalled = true),
        CatalogConfig("mdblist_top10_movies_week", "Top 10 Movies This Week", CatalogSourceType.MDBLIST,
            sourceUrl = "${Constants.MDBLIST_BASE_URL}/lists/curated/top-10-movies-this-week", isPreinstalled = true),
        CatalogConfig("mdblist_series_worth_a_look", "Series Worth a Look", CatalogSourceType.MDBLIST,
            sourceUrl = "${Constants.MDBLIST_BASE_URL}/lists/curated/series-worth-a-look", isPreinstalled = true),
        CatalogConfig("installed_apps", "Apps", CatalogSourceType.PREINSTALLED, isPreinstalled = true),
    )

    /** Trending movies and series and the anime discover row, loaded in parallel; a failed row is left out. */
    suspend fun getHomeCategories(): List<Category> = supervisorScope {
        val eighteenMonthsAgo = LocalDate.now().minusMonths(18).toString()
        val trendingMovies = async { HomeCategoriesTrendingMoviesFetch(this@MediaRepository, this)() }
        val trendingTv = async { TrendingTvFetch(this@MediaRepository, this)() }
        val trendingAnime = async { HomeCategoriesTrendingAnimeFetch(this@MediaRepository, eighteenMonthsAgo, this)() }
        val rows = listOf(
            Triple("trending_movies", MediaType.MOVIE, suspend { HomeCategoriesTrendingMoviesAwait(trendingMovies)() }),
            Triple("trending_tv", MediaType.TV, suspend { HomeCategoriesTrendingTvAwait(trendingTv)() }),
            Triple("trending_anime", MediaType.TV, suspend { HomeCategoriesTrendingAnimeAwait(trendingAnime)() }),
        )
        val titles = getDefaultCatalogConfigs().associate { it.id to it.title }
        rows.mapNotNull { (id, type, await) ->
            val items = runCatching { await() }.getOrNull() ?: return@mapNotNull null
            Category(id, titles.getValue(id), items.map { it.toMediaItem(type) }.onEach(::cacheItem))
        }
    }

    /** The cached item with the movie's details filled in. */
    suspend fun getMovieDetails(id: Int): MediaItem {
        val details = tmdbApi.getMovieDetails(id, apiKey)
        val base = itemCache["${MediaType.MOVIE}_$id"]
            ?: MediaItem(id = id, title = details.title.orEmpty(), mediaType = MediaType.MOVIE,
                image = details.posterPath?.let(::imageUrl).orEmpty(), year = details.releaseDate?.take(4).orEmpty())
        return base.copy(
            overview = details.overview.orEmpty().ifBlank { base.overview },
            releaseDate = details.releaseDate ?: base.releaseDate,
            duration = details.runtime?.takeIf { it > 0 }?.let(::formatRuntime).orEmpty(),
            tmdbRating = ratingText(details.voteAverage),
            budget = details.budget?.takeIf { it > 0 },
            backdrop = details.backdropPath?.let(::backdropUrl) ?: base.backdrop,
        )
    }

    /** The cached item with the show's details and its first network's logo filled in. */
    suspend fun getTvDetails(id: Int): MediaItem {
        val details = tmdbApi.getTvDetails(id, apiKey)
        val base = itemCache["${MediaType.TV}_$id"]
            ?: MediaItem(id = id, title = details.name.orEmpty(), mediaType = MediaType.TV,
                image = details.posterPath?.let(::imageUrl).orEmpty(), year = details.firstAirDate?.take(4).orEmpty())
        return base.copy(
            overview = details.overview.orEmpty().ifBlank { base.overview },
            releaseDate = details.firstAirDate ?: base.releaseDate,
            duration = details.episodeRunTime.firstOrNull()?.takeIf { it > 0 }?.let(::formatRuntime).orEmpty(),
            tmdbRating = ratingText(details.voteAverage),
            primaryNetworkLogo = details.networks.firstNotNullOfOrNull { it.logoPath }?.let(::imageUrl),
            backdrop = details.backdropPath?.let(::backdropUrl) ?: base.backdrop,
        )
    }

    // ---- Custom catalogs: Trakt lists, MDBList, addon catalogs, home-server libraries, collections ----

    /** Where addon catalog rows and collection tiles find an addon's base URL. */
    @Inject lateinit var catalogRepository: CatalogRepository

    /** Its client id goes with Trakt list requests. */
    @Inject lateinit var traktRepository: dagger.Lazy<TraktRepository>

    /** Which installed addon serves a collection source's catalog. */
    @Inject lateinit var streamRepositoryProvider: dagger.Lazy<StreamRepository>
    val streamRepository: StreamRepository get() = streamRepositoryProvider.get()

    private val catalogHttp: OkHttpClient by lazy { OkHttpClient() }

    /** One addon catalog: the addon, its content type and catalog id; [baseUrl] where the addon is served. */
    data class AddonCatalogDescriptor(val addonId: String, val type: String, val catalogId: String, val baseUrl: String? = null)

    /** A meta of an addon catalog page that carries no TMDB id. */
    data class UnresolvedAddonMeta(val id: String, val type: MediaType, val name: String, val year: Int?)

    /** A window of an addon catalog's refs, and whether the addon has more after it. */
    class AddonRefsPage(val refs: List<Pair<MediaType, Int>>, val hasMore: Boolean)

    /** One page of a custom catalog, from [skip] on; see [loadCustomCatalogPageResult]. */
    suspend fun loadCustomCatalogPage(config: CatalogConfig, skip: Int, limit: Int): CategoryPageResult =
        loadCustomCatalogPageResult(config, skip, limit)

    /** [contentLanguage], as the list resolvers call it (its JVM name differs from the property's getter). */
    @JvmName("currentContentLanguage")
    fun getContentLanguage(): String = contentLanguage

    fun getCachedItem(type: MediaType, id: Int): MediaItem? = itemCache["${type}_$id"]

    fun cacheItems(items: List<MediaItem>) = items.forEach(::cacheItem)

    /** "2026 • 7.4 • Movie"; blank parts are left out. */
    fun buildSubtitle(releaseDate: String?, rating: String, kind: String): String =
        listOfNotNull(releaseDate?.take(4)?.takeIf { it.isNotBlank() }, rating.takeIf { it.isNotBlank() }, kind).joinToString(" • ")

    /** Ranked catalogs (a "Top 10" id or title) show ten titles at most. */
    fun isTop10Catalog(catalog: CatalogConfig): Boolean =
        catalog.id.contains("top10", ignoreCase = true) || catalog.id.contains("top_10", ignoreCase = true) ||
            catalog.title.contains("Top 10", ignoreCase = true)

    /** A catalog title as a card: the cached item, else the title's details. */
    suspend fun getEinthusanBackedExtraMediaItem(type: MediaType, tmdbId: Int): MediaItem? =
        getCachedItem(type, tmdbId) ?: when (type) {
            MediaType.MOVIE -> getMovieDetails(tmdbId)
            MediaType.TV -> getTvDetails(tmdbId)
        }.also(::cacheItem)

    /** A home server's library page: its titles as cards, through their TMDB ids; titles without one are left out. */
    suspend fun loadHomeServerCatalogPage(catalog: CatalogConfig, offset: Int, limit: Int): CategoryPageResult = coroutineScope {
        val (items, hasMore) = homeServerRepository.getCatalogItems(catalog.sourceRef.orEmpty(), offset, limit)
        val semaphore = Semaphore(6)
        val cards = items.map { async { resolveHomeServerCatalogItemWithPermit(semaphore, it) } }.mapNotNull { it.await() }
        CategoryPageResult(cards, hasMore)
    }

    suspend fun resolveHomeServerCatalogItem(item: HomeServerCatalogItem): MediaItem? =
        item.tmdbId?.let { getEinthusanBackedExtraMediaItem(item.mediaType, it) }

    private fun getCatalogJson(url: String, headers: Map<String, String> = emptyMap()): String {
        val request = Request.Builder().url(url).get().apply { headers.forEach { (k, v) -> header(k, v) } }.build()
        catalogHttp.newCall(request).execute().use { response ->
            check(response.isSuccessful) { "HTTP ${response.code} for $url" }
            return response.body?.string().orEmpty()
        }
    }

    /** The items of a public Trakt list ("…/users/{user}/lists/{list}" in sourceUrl, or "user/list" in sourceRef). */
    suspend fun loadTraktCatalogRefs(sourceUrl: String?, sourceRef: String?): List<Pair<MediaType, Int>> {
        val path = sourceUrl?.substringAfter("/users/", "")?.takeIf { it.isNotBlank() }?.let { "users/$it" }
            ?: sourceRef?.split('/')?.takeIf { it.size == 2 }?.let { (user, list) -> "users/$user/lists/$list" }
            ?: return emptyList()
        val clientId = runCatching { traktRepository.get().run { authorization(); clientId } }.getOrDefault("")
        val json = withContext(Dispatchers.IO) {
            getCatalogJson(
                "${Constants.TRAKT_BASE_URL.trimEnd('/')}/${path.trimEnd('/')}/items",
                mapOf("trakt-api-version" to "2", "trakt-api-key" to clientId),
            )
        }
        val items = Gson().fromJson(json, Array<TraktPublicListItem>::class.java)?.toList().orEmpty()
        return mapTraktItemsToTmdbRefs(items)
    }

    /** An MDBList list's JSON ("{sourceUrl}/json"): each entry's TMDB id and media type, in list order. */
    suspend fun loadMdblistCatalogRefs(sourceUrl: String?, sourceRef: String?): List<Pair<MediaType, Int>> {
        val base = sourceUrl?.takeIf { it.isNotBlank() }?.trimEnd('/')
            ?: sourceRef?.takeIf { it.isNotBlank() }?.let { "${Constants.MDBLIST_BASE_URL.trimEnd('/')}/lists/${it.trim('/')}" }
            ?: return emptyList()
        val url = if (base.endsWith("/json")) base else "$base/json"
        val entries: List<Map<String, Any?>> = withContext(Dispatchers.IO) {
            Gson().fromJson(getCatalogJson(url), MdblistTypeToken().type)
        } ?: emptyList()
        return entries.mapNotNull { entry ->
            val id = (entry["id"] as? Number)?.toInt() ?: return@mapNotNull null
            val type = if ((entry["mediatype"] as? String) == "show") MediaType.TV else MediaType.MOVIE
            type to id
        }
    }

    /**
     * The refs [offset] to [offset] + [limit] of an ADDON catalog (sourceUrl: the addon, sourceRef:
     * "type/catalogId").
     */
    suspend fun loadAddonCatalogRefsPage(catalog: CatalogConfig, offset: Int, limit: Int): AddonRefsPage {
        val ref = catalog.sourceRef.orEmpty()
        val addon = AddonCatalogDescriptor(
            addonId = catalog.id,
            type = ref.substringBefore('/'),
            catalogId = ref.substringAfter('/'),
            baseUrl = catalog.sourceUrl,
        )
        val refs = loadPagedAddonCollectionRefs(addon, offset, limit + 1)
        return AddonRefsPage(refs.take(limit), refs.size > limit)
    }

    /**
     * Refs of an addon catalog from [offset] on, reading its pages ("skip=N") until [limit] metas are
     * read or a page comes back empty; metas without a TMDB id are found by title on TMDB.
     */
    suspend fun loadPagedAddonCollectionRefs(addon: AddonCatalogDescriptor, offset: Int, limit: Int): List<Pair<MediaType, Int>> {
        val base = (addon.baseUrl ?: addonBaseUrl(addon.addonId, addon.type, addon.catalogId) ?: return emptyList())
            .trimEnd('/').removeSuffix("/manifest.json")
        val metas = mutableListOf<JsonObject>()
        while (metas.size < limit) {
            val skip = offset + metas.size
            val path = if (skip > 0) "catalog/${addon.type}/${addon.catalogId}/skip=$skip.json" else "catalog/${addon.type}/${addon.catalogId}.json"
            val page = withContext(Dispatchers.IO) { JsonParser.parseString(getCatalogJson("$base/$path")).asJsonObject }
                .getAsJsonArray("metas")?.map { it.asJsonObject }.orEmpty()
            if (page.isEmpty()) break
            metas += page
        }
        val sem = Semaphore(4)
        return coroutineScope {
            metas.take(limit).map { meta ->
                async {
                    val type = if (meta.get("type")?.asString == "movie") MediaType.MOVIE else MediaType.TV
                    val id = meta.get("id")?.asString.orEmpty()
                    val name = meta.get("name")?.asString.orEmpty()
                    id.removePrefix("tmdb:").takeIf { id.startsWith("tmdb:") }?.toIntOrNull()?.let { type to it }
                        ?: id.takeIf { it.startsWith("tt") }?.let {
                            resolveImdbRefWithPermit(sem, this@MediaRepository, it, type) ?: resolveTitleRefWithPermit(sem, this@MediaRepository, name, type)
                        }
                        ?: resolvedFromMeta(sem, addon, UnresolvedAddonMeta(
                            id, type, name,
                            meta.get("releaseInfo")?.asString?.take(4)?.toIntOrNull(),
                        ))
                }
            }.mapNotNull { it.await() }.distinct()
        }
    }

    /** A meta with no TMDB id, found by its name (and year) among TMDB's search results of its type. */
    suspend fun resolveAddonMetaToTmdbRef(addon: AddonCatalogDescriptor, unresolved: UnresolvedAddonMeta): Pair<MediaType, Int>? {
        if (unresolved.name.isBlank()) return null
        return resolveTraktCandidate(Semaphore(1), Unresolved(unresolved.type, unresolved.name, unresolved.year))
    }

    /** The title TMDB's find call gives for an IMDb id, preferring [hint]'s type. */
    suspend fun resolveImdbToTmdbRef(imdbId: String, hint: MediaType): Pair<MediaType, Int>? {
        val found = runCatching { tmdbApi.findByExternalId(imdbId, apiKey) }.getOrNull() ?: return null
        val movie = found.movieResults.firstOrNull()?.let { MediaType.MOVIE to it.id }
        val tv = found.tvResults.firstOrNull()?.let { MediaType.TV to it.id }
        return if (hint == MediaType.TV) tv ?: movie else movie ?: tv
    }

    /** The first TMDB search result of [hint]'s type for a title, whatever its year. */
    suspend fun resolveTitleToTmdbRef(title: String, hint: MediaType): Pair<MediaType, Int>? =
        if (title.isBlank()) null else resolveTraktCandidate(Semaphore(1), Unresolved(hint, title, null))

    /** The base URL of the installed addon serving a catalog (the preferred addon first). */
    private suspend fun addonBaseUrl(addonId: String?, type: String, catalogId: String): String? {
        val addonRows = catalogRepository.getCatalogs().filter { it.sourceType == CatalogSourceType.ADDON && it.sourceRef == "$type/$catalogId" }
        return (addonRows.firstOrNull { addonId != null && it.id.startsWith("addon_${addonId}_") } ?: addonRows.firstOrNull())?.sourceUrl
    }

    /** Refs of one collection source: a window of its addon catalog. */
    suspend fun resolveCollectionSourceRefs(source: CollectionSourceConfig, offset: Int, limit: Int): List<Pair<MediaType, Int>> =
        AddonCollectionRefsLoader(source, this, offset, limit)()

    /**
     * The first [count] refs of a collection: the count is split evenly over its sources, whose refs
     * follow one another in source order, once each.
     */
    suspend fun resolveCollectionCatalogRefs(catalog: CatalogConfig, count: Int): List<Pair<MediaType, Int>> {
        val sources = catalog.collectionSources.size
        if (sources == 0 || count <= 0) return emptyList()
        val budgets = List(sources) { index -> count / sources + if (index < count % sources) 1 else 0 }
        return resolveCollectionCatalogPerSourceRefs(this, catalog, budgets).flatten().distinct().take(count)
    }

    private fun formatRuntime(minutes: Int): String =
        if (minutes >= 60) "${minutes / 60}h ${minutes % 60}m" else "${minutes}m"

    private fun ratingText(vote: Double): String =
        if (vote > 0.0) String.format(Locale.US, "%.1f", vote) else ""

    // ---- Search and Discover ----

    /** A person found by a search and the titles they are known for. */
    data class PersonKnownFor(val personId: Int, val name: String, val items: List<MediaItem>)

    /** Films and series whose title matches; people and other results are left out. */
    suspend fun search(query: String): List<MediaItem> =
        tmdbApi.searchMulti(apiKey, query, contentLanguage).results.mapNotNull { r ->
            when (r.mediaType) {
                "movie" -> r.toMediaItem(MediaType.MOVIE)
                "tv" -> r.toMediaItem(MediaType.TV)
                else -> null
            }
        }.onEach(::cacheItem)

    /** The people a search finds, each with the films and series of their credits. */
    suspend fun searchPeopleKnownFor(query: String): List<PersonKnownFor> = supervisorScope {
        tmdbApi.searchMulti(apiKey, query, contentLanguage).results
            .filter { it.mediaType == "person" }
            .map { p -> async { runCatching { tmdbApi.getPerson(p.id, apiKey) }.getOrNull() } }
            .mapNotNull { it.await() }
            .map { person ->
                val items = person.combinedCredits?.cast.orEmpty().mapNotNull { c ->
                    when (c.mediaType) {
                        "movie" -> c.toMediaItem(MediaType.MOVIE)
                        "tv" -> c.toMediaItem(MediaType.TV)
                        else -> null
                    }
                }.distinctBy { "${it.mediaType}_${it.id}" }.onEach(::cacheItem)
                PersonKnownFor(person.id, person.name.orEmpty(), items)
            }
            .filter { it.items.isNotEmpty() }
    }

    private suspend fun discover(
        type: MediaType, genreId: String?, sortBy: String?, minVoteCount: Int?, page: Int,
        originalLanguage: String?, dateLte: String?, dateGte: String?, keywords: String?,
    ): List<MediaItem> {
        val dateField = if (type == MediaType.MOVIE) "primary_release_date" else "first_air_date"
        val filters = listOfNotNull(
            "language" to contentLanguage,
            "page" to page.toString(),
            sortBy?.let { "sort_by" to it },
            genreId?.let { "with_genres" to it },
            minVoteCount?.let { "vote_count.gte" to it.toString() },
            originalLanguage?.let { "with_original_language" to it },
            dateLte?.let { "$dateField.lte" to it },
            dateGte?.let { "$dateField.gte" to it },
            keywords?.let { "with_keywords" to it },
        ).toMap()
        return tmdbApi.discoverFiltered(pathType(type), apiKey, filters).results.map { it.toMediaItem(type) }.onEach(::cacheItem)
    }

    suspend fun discoverMovies(
        genreId: String?, sortBy: String?, minVoteCount: Int?, page: Int, originalLanguage: String? = null,
        releaseDateLte: String? = null, releaseDateGte: String? = null,
    ): List<MediaItem> = discover(MediaType.MOVIE, genreId, sortBy, minVoteCount, page, originalLanguage, releaseDateLte, releaseDateGte, null)

    suspend fun discoverTv(
        genreId: String?, sortBy: String?, minVoteCount: Int?, page: Int, originalLanguage: String? = null,
        releaseDateLte: String? = null, releaseDateGte: String? = null, keywords: String? = null,
    ): List<MediaItem> = discover(MediaType.TV, genreId, sortBy, minVoteCount, page, originalLanguage, releaseDateLte, releaseDateGte, keywords)

    // --- Details ---

    /** The movie's collection: id, name and poster URL. */
    data class MovieCollectionRef(val id: Int, val name: String, val posterPath: String?)
    data class StreamingService(val name: String, val logoUrl: String?)
    /** Flat-rate services of [region], or of the US when the title has none listed there. */
    data class StreamingServicesLookup(val services: List<StreamingService>, val region: String)

    private val imdbIds = ConcurrentHashMap<String, String>()

    private fun pathType(type: MediaType) = if (type == MediaType.MOVIE) "movie" else "tv"

    suspend fun getCast(type: MediaType, id: Int): List<CastMember> =
        tmdbApi.getCredits(pathType(type), id, apiKey).cast.mapNotNull { c -> c.name?.let { CastMember(c.id, it) } }

    /** The YouTube key of the title's trailer, else of its first YouTube video. */
    suspend fun getTrailerKey(type: MediaType, id: Int): String? {
        val videos = tmdbApi.getVideos(pathType(type), id, apiKey).results.filter { it.site == "YouTube" && !it.key.isNullOrBlank() }
        return (videos.firstOrNull { it.type == "Trailer" } ?: videos.firstOrNull())?.key
    }

    suspend fun getReviews(type: MediaType, id: Int): List<Review> =
        tmdbApi.getReviews(pathType(type), id, apiKey).results.map { Review(it.author.orEmpty(), it.content.orEmpty()) }

    suspend fun getSimilar(type: MediaType, id: Int): List<MediaItem> =
        tmdbApi.getSimilar(pathType(type), id, apiKey).results.map { it.toMediaItem(type) }.onEach(::cacheItem)

    suspend fun getExternalIds(type: MediaType, id: Int): TmdbExternalIds =
        tmdbApi.getExternalIds(pathType(type), id, apiKey)

    fun cacheImdbId(type: MediaType, id: Int, imdbId: String?) {
        if (!imdbId.isNullOrBlank()) imdbIds["${type}_$id"] = imdbId
    }

    fun getCachedImdbId(type: MediaType, id: Int): String? = imdbIds["${type}_$id"]

    /** The best logo: English first, then the higher vote, then the wider. */
    suspend fun getLogoUrl(type: MediaType, id: Int): String? =
        tmdbApi.getImages(pathType(type), id, apiKey).logos.filter { !it.filePath.isNullOrBlank() }
            .sortedWith(LogoWidthComparator<Any>(LogoVoteAverageComparator<Any>(LogoEnglishFirstComparator<Any>())))
            .firstOrNull()?.filePath?.let { "${Constants.TMDB_IMAGE_BASE_URL}w500$it" }

    suspend fun getSeasonEpisodes(tvId: Int, season: Int): List<Episode> =
        tmdbApi.getSeasonDetails(tvId, season, apiKey).episodes.orEmpty()
            .map { Episode(seasonNumber = season, episodeNumber = it.episodeNumber, airDate = it.airDate) }

    /** Episodes per season of the show (specials left out). */
    suspend fun getSeasonEpisodeCounts(tvId: Int): Map<Int, Int> =
        tmdbApi.getTvDetails(tvId, apiKey).seasons.filter { it.seasonNumber > 0 }.associate { it.seasonNumber to it.episodeCount }

    suspend fun getMovieCollectionRef(movieId: Int): MovieCollectionRef? =
        tmdbApi.getMovieCollectionRef(movieId, apiKey).belongsToCollection?.let { c ->
            MovieCollectionRef(c.id, c.name.orEmpty(), c.posterPath?.let(::imageUrl))
        }

    suspend fun getTmdbCollectionItems(collectionId: Int): List<MediaItem> =
        tmdbApi.getCollection(collectionId, apiKey).parts.map { it.toMediaItem(MediaType.MOVIE) }.onEach(::cacheItem)

    suspend fun getStreamingServices(type: MediaType, id: Int, region: String): StreamingServicesLookup {
        val byRegion = tmdbApi.getWatchProviders(pathType(type), id, apiKey).results
        val code = if (byRegion[region]?.flatrate.isNullOrEmpty()) "US" else region
        val services = byRegion[code]?.flatrate.orEmpty().sortedWith(DisplayPriorityComparator())
            .mapNotNull { p -> p.providerName?.let { StreamingService(it, p.logoPath?.let(::imageUrl)) } }
        return StreamingServicesLookup(services, code)
    }

    /** The person and the titles they are known for, most popular first. */
    suspend fun getPersonDetails(personId: Int): PersonDetails {
        val person = tmdbApi.getPerson(personId, apiKey)
        val knownFor = person.combinedCredits?.cast.orEmpty()
            .filter { it.mediaType == "movie" || it.mediaType == "tv" }
            .distinctBy { "${it.mediaType}_${it.id}" }
            .sortedByDescending { it.popularity ?: 0.0 }
            .map { it.toMediaItem(if (it.mediaType == "movie") MediaType.MOVIE else MediaType.TV) }
            .onEach(::cacheItem)
        return PersonDetails(person.id, person.name.orEmpty(), knownFor)
    }
}

internal fun TmdbMediaItem.toMediaItem(type: MediaType): MediaItem {
    val date = releaseDate ?: firstAirDate
    return MediaItem(
        id = id,
        title = title ?: name.orEmpty(),
        mediaType = type,
        overview = overview.orEmpty(),
        year = date?.take(4).orEmpty(),
        releaseDate = date,
        image = posterPath?.let(::imageUrl).orEmpty(),
        backdrop = backdropPath?.let(::backdropUrl),
        tmdbRating = voteAverage?.takeIf { it > 0 }?.let { String.format(Locale.US, "%.1f", it) }.orEmpty(),
        genreIds = genreIds.orEmpty(),
        originalLanguage = originalLanguage,
    )
}

private fun imageUrl(path: String) = "${Constants.TMDB_IMAGE_BASE_URL}w500$path"
private fun backdropUrl(path: String) = "${Constants.TMDB_IMAGE_BASE_URL}w780$path"

/**
 * The first two pages (up to 40 titles) of a list endpoint, fetched in parallel; a title on both
 * pages is kept once. A failed first page fails the call, a failed second page gives 20.
 */
internal suspend fun fetchUpTo40(
    scope: CoroutineScope,
    page: suspend (Int) -> TmdbListResponse,
): List<TmdbMediaItem> {
    val first = scope.async { page(1) }
    val second = scope.async { runCatching { page(2) }.getOrNull() }
    val firstPage = first.await()
    val secondPage = if (firstPage.totalPages > 1) second.await() else { second.cancel(); null }
    return (firstPage.results + secondPage?.results.orEmpty()).distinctBy { it.id }.take(40)
}

/**
 * Refs of a paged TMDB list: pages 1, 2, ... in turn until [limit] titles are read or the last page
 * is reached; a title on two pages is kept once.
 */
internal suspend fun MediaRepository.loadPagedTmdbDiscoverRefs(
    mediaType: MediaType,
    limit: Int,
    page: suspend (Int) -> TmdbListResponse,
): List<Pair<MediaType, Int>> {
    val results = mutableListOf<TmdbMediaItem>()
    var pageNo = 1
    while (results.size < limit) {
        val response = page(pageNo)
        results += response.results
        if (response.results.isEmpty() || pageNo >= response.totalPages) break
        pageNo++
    }
    return results.distinctBy { it.id }.take(limit).onEach { cacheItem(it.toMediaItem(mediaType)) }.map { mediaType to it.id }
}
