package com.zenvaria.tv.ui.screens.watchlist

import androidx.compose.runtime.Composer
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.model.Profile

// Re-runs the watchlist screen content with the captured arguments.
class WatchlistScreenLambda12(
    private val `$items`: WatchlistViewModel,
    private val `$logoUrls`: Profile,
    private val `$posterPx`: (MediaType, Int) -> Unit,
    private val `$pinnedRemove`: () -> Unit,
    private val `$layout`: () -> Unit,
    private val `$watchlistUiState`: () -> Unit,
    private val `$resumeProgressByKey`: () -> Unit,
    private val `$resumeUiState`: () -> Unit,
    private val `$columns`: () -> Unit,
    private val `$cardWidth`: () -> Unit,
    private val `$imdbRatings`: () -> Unit,
    private val `$density`: Int,
    private val `$posterWidth`: Int,
    private val `$$dirty`: Int
) : (Composer, Int) -> Unit {
    /**
     * Forwards the captured values, in declaration order, with composer and changed passed through
     * unchanged; the order must match the parameters of watchlistScreenContent, because several
     * neighbouring parameters share the same type and a swap would still compile.
     */
    override fun invoke(composer: Composer, changed: Int) {
        watchlistScreenContent(
            `$items`,
            `$logoUrls`,
            `$posterPx`,
            `$pinnedRemove`,
            `$layout`,
            `$watchlistUiState`,
            `$resumeProgressByKey`,
            `$resumeUiState`,
            `$columns`,
            `$cardWidth`,
            `$imdbRatings`,
            `$density`,
            `$posterWidth`,
            `$$dirty`,
            composer,
            changed
        )
    }
}
