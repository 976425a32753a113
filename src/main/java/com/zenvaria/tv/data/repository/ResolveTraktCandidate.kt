package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.MediaType
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Resolve un candidat Trakt (titre + année + type) en un seul (MediaType, TmdbId)
 * via TMDB search/multi. Stratégie : premier résultat filtré par type + année exacte,
 * fallback premier résultat du bon type si l'année ne match pas.
 *
 * La recherche s'exécute sous un permis du Semaphore partagé.
 *
 * Retourne null si :
 *  - la recherche TMDB échoue (catch)
 *  - aucune search result du bon type
 */
internal suspend fun MediaRepository.resolveTraktCandidate(
    sem: Semaphore,
    candidate: Unresolved,
): Pair<MediaType, Int>? = sem.withPermit {
    // runCatching turns any search or parse error into null, so one failed lookup drops only this
    // candidate.
    runCatching {
        val resp = tmdbApi.searchMulti(apiKey, candidate.title, getContentLanguage())
        // Type filter d'abord — élimine les faux positifs cross-type (film + série portant le même nom).
        val sameType = resp.results.filter {
            (it.mediaType == "movie" && candidate.type == MediaType.MOVIE) ||
                (it.mediaType == "tv" && candidate.type == MediaType.TV)
        }
        // Year matching optionnel : si Trakt a l'année, on exige la même année.
        val sameYear = sameType.firstOrNull { hit ->
            val hitYear = (hit.releaseDate ?: hit.firstAirDate)?.take(4)?.toIntOrNull()
            // A null Trakt year accepts the first same-type hit. A hit with no usable date never
            // matches a known year. For example, "2019-05-03" gives 2019.
            candidate.year == null || hitYear == candidate.year
        }
        // Si année match → top result de cette population. Sinon fallback top result du bon type.
        (sameYear ?: sameType.firstOrNull())?.let { candidate.type to it.id }
    }.getOrNull()
}
