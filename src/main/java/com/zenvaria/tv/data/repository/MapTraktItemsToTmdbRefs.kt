package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TraktPublicListItem
import com.zenvaria.tv.data.model.MediaType
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/**
 * Convertit une liste de TraktPublicListItem en refs (MediaType, TmdbId).
 *
 * Items avec `tmdb` déjà présent dans l'objet Trakt sont mappés directement
 * (zéro appel réseau supplémentaire). Items avec seulement title+year
 * déclenchent un appel TMDB /search/multi avec year-matching.
 *
 * L'opération est bornée via [Semaphore] (5 searches concurrentes) et
 * limitée aux 40 premiers candidats à résoudre.
 */
internal suspend fun MediaRepository.mapTraktItemsToTmdbRefs(
    items: List<TraktPublicListItem>,
): List<Pair<MediaType, Int>> = coroutineScope {
    if (items.isEmpty()) return@coroutineScope emptyList()

    val directResults = mutableListOf<Pair<MediaType, Int>>()
    val toResolve = mutableListOf<Unresolved>()

    items.forEach { item ->
        val movieTmdb = item.movie?.ids?.tmdb
        val showTmdb = item.show?.ids?.tmdb
        // The movie id is checked before the show id, so an item carrying both yields only the
        // movie ref.
        when {
            movieTmdb != null -> directResults.add(MediaType.MOVIE to movieTmdb)
            showTmdb != null -> directResults.add(MediaType.TV to showTmdb)
            // Pas de tmdb direct → candidat à TMDB search/multi par titre+année.
            item.movie?.title?.trim()?.isNotBlank() == true ->
                toResolve.add(Unresolved(MediaType.MOVIE, item.movie.title.trim(), item.movie.year))
            item.show?.title?.trim()?.isNotBlank() == true ->
                toResolve.add(Unresolved(MediaType.TV, item.show.title.trim(), item.show.year))
            else -> { /* skip — pas de titre exploitable */ }
        }
    }

    /**
     * This skips the semaphore and async setup when every item mapped directly; distinct drops
     * duplicate refs.
     */
    if (toResolve.isEmpty()) return@coroutineScope directResults.distinct()

    val sem = Semaphore(5)
    /**
     * Only the first 40 unresolved items are searched, at most 5 at once. Directly mapped refs
     * come first, then resolved ones in input order. Failed lookups vanish through mapNotNull.
     */
    val resolved = toResolve.take(40).map { unresolved ->
        async { resolveTraktCandidate(sem, unresolved) }
    }.mapNotNull { it.await() }

    (directResults + resolved).distinct()
}
