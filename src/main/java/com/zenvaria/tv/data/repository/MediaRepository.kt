package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TmdbApi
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

    fun cacheImdbId(type: MediaType, id: Int, imdbId: String) {
        imdbIds["${type}_$id"] = imdbId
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
