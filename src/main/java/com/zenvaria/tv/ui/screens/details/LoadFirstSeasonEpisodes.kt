/*
 * Awaits the first-season episode load and, when it yields episodes, stores them and the season
 * number in the details state.
 */
package com.zenvaria.tv.ui.screens.details

import com.zenvaria.tv.data.model.Episode
import com.zenvaria.tv.data.model.MediaType
import kotlinx.coroutines.Deferred

internal suspend fun loadFirstSeasonEpisodes(
    episodesDeferred: Deferred<List<Episode>>?,
    seasonToLoad: Int,
    model: DetailsViewModel,
    requestMediaId: Int,
    requestMediaType: MediaType
) {
    // A null deferred, a failed load or an empty result leaves the state untouched.
    val firstSeasonEpisodes = runCatching { episodesDeferred?.await() }.getOrNull()
    if (!firstSeasonEpisodes.isNullOrEmpty()) {
        model.updateState(requestMediaId, requestMediaType) { current ->
            if (current.currentSeason == seasonToLoad && current.episodes == firstSeasonEpisodes) {
                current
            } else {
                current.copy(
                    currentSeason = seasonToLoad,
                    episodes = firstSeasonEpisodes
                )
            }
        }
    }
}
