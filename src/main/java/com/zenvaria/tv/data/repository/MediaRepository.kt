package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TmdbApi
import com.zenvaria.tv.data.api.TmdbListResponse
import com.zenvaria.tv.data.api.TmdbMediaItem
import com.zenvaria.tv.data.model.CatalogConfig
import com.zenvaria.tv.data.model.CatalogSourceType
import com.zenvaria.tv.data.model.Category
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.util.Constants
import java.time.LocalDate
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

/** Titles, rows and details from TMDB, with an in-memory cache of the items already shown. */
@Singleton
class MediaRepository @Inject constructor(
    val tmdbApi: TmdbApi,
) {
    /** One page of a catalog: its items and whether a further page exists. */
    class CategoryPageResult(val items: List<MediaItem>, val hasMore: Boolean)

    val apiKey: String get() = Constants.TMDB_API_KEY
    var contentLanguage: String = "en-US"

    private val itemCache = ConcurrentHashMap<String, MediaItem>()

    fun cacheItem(item: MediaItem) {
        itemCache["${item.mediaType}_${item.id}"] = item
    }

    /** The home rows this repository builds itself, in their default order. */
    fun getDefaultCatalogConfigs(): List<CatalogConfig> = listOf(
        CatalogConfig("trending_movies", "Trending Movies", CatalogSourceType.PREINSTALLED, isPreinstalled = true),
        CatalogConfig("trending_tv", "Trending Series", CatalogSourceType.PREINSTALLED, isPreinstalled = true),
        CatalogConfig("trending_anime", "Trending Anime", CatalogSourceType.PREINSTALLED, isPreinstalled = true),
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

    /** Custom catalogs (lists, addons, home servers) come with their catalog sources; none is served here yet. */
    suspend fun loadCustomCatalogPage(config: CatalogConfig, skip: Int, limit: Int): CategoryPageResult =
        throw UnsupportedOperationException("no loader for ${config.sourceType} catalogs")

    private fun formatRuntime(minutes: Int): String =
        if (minutes >= 60) "${minutes / 60}h ${minutes % 60}m" else "${minutes}m"

    private fun ratingText(vote: Double): String =
        if (vote > 0.0) String.format(Locale.US, "%.1f", vote) else ""

    // ---- Search and Discover ----

    /** A person found by a search and the titles they are known for. */
    data class PersonKnownFor(val personId: Int, val name: String, val items: List<MediaItem>)

    private fun typePath(type: MediaType) = if (type == MediaType.MOVIE) "movie" else "tv"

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
        return tmdbApi.discoverFiltered(typePath(type), apiKey, filters).results.map { it.toMediaItem(type) }.onEach(::cacheItem)
    }

    suspend fun discoverMovies(
        genreId: String?, sortBy: String?, minVoteCount: Int?, page: Int, originalLanguage: String? = null,
        releaseDateLte: String? = null, releaseDateGte: String? = null,
    ): List<MediaItem> = discover(MediaType.MOVIE, genreId, sortBy, minVoteCount, page, originalLanguage, releaseDateLte, releaseDateGte, null)

    suspend fun discoverTv(
        genreId: String?, sortBy: String?, minVoteCount: Int?, page: Int, originalLanguage: String? = null,
        releaseDateLte: String? = null, releaseDateGte: String? = null, keywords: String? = null,
    ): List<MediaItem> = discover(MediaType.TV, genreId, sortBy, minVoteCount, page, originalLanguage, releaseDateLte, releaseDateGte, keywords)

    suspend fun getSimilar(mediaType: MediaType, id: Int): List<MediaItem> =
        tmdbApi.getSimilar(typePath(mediaType), id, apiKey).results.map { it.toMediaItem(mediaType) }.onEach(::cacheItem)

    /** The title's logo: English first, then one without language, the best voted of them; null when there is none. */
    suspend fun getLogoUrl(mediaType: MediaType, id: Int): String? =
        tmdbApi.getImages(typePath(mediaType), id, apiKey).logos
            .filter { !it.filePath.isNullOrBlank() && (it.iso6391 == "en" || it.iso6391 == null) }
            .sortedWith(compareBy<com.zenvaria.tv.data.api.TmdbImage> { if (it.iso6391 == "en") 0 else 1 }.thenByDescending { it.voteAverage })
            .firstOrNull()?.let { "${Constants.TMDB_IMAGE_BASE_URL}w500${it.filePath}" }

    /** The films of a TMDB collection in the order TMDB lists them. */
    suspend fun getTmdbCollectionItems(collectionId: Int): List<MediaItem> =
        tmdbApi.getCollection(collectionId, apiKey).parts.map { it.toMediaItem(MediaType.MOVIE) }.onEach(::cacheItem)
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
