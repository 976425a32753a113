package com.zenvaria.tv.ui.screens.details

import android.util.Log
import com.zenvaria.tv.data.model.CastMember
import com.zenvaria.tv.data.model.Episode
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.model.PersonDetails
import com.zenvaria.tv.data.model.Review
import com.zenvaria.tv.data.model.StreamSource
import com.zenvaria.tv.data.model.Subtitle
import com.zenvaria.tv.ui.components.ToastType
import kotlinx.coroutines.CoroutineScope

/** What the details screen shows for one title; [item] names the title the rest belongs to. */
data class DetailsUiState(
    val item: MediaItem? = null,
    val isLoading: Boolean = true,
    val error: String? = null,
    val logoUrl: String? = null,
    val cast: List<CastMember> = emptyList(),
    val reviews: List<Review> = emptyList(),
    val similar: List<MediaItem> = emptyList(),
    val similarLogoUrls: Map<String, String> = emptyMap(),
    val imdbId: String? = null,
    val tvdbId: Int? = null,
    val trailerKey: String? = null,
    val currentSeason: Int = 1,
    val episodes: List<Episode> = emptyList(),
    val seasonProgress: Map<Int, Pair<Int, Int>> = emptyMap(),
    val totalSeasons: Int = 0,
    val streams: List<StreamSource> = emptyList(),
    val subtitles: List<Subtitle> = emptyList(),
    val isStreamsLoading: Boolean = false,
    val hasAddons: Boolean = false,
    /** The play button's target: "Continue SxEy" / "Start S1E1" (series) and its resume position. */
    val playSeason: Int? = null,
    val playEpisode: Int? = null,
    val playLabel: String? = null,
    val resumePositionMs: Long? = null,
    val focusedEpisodeIndex: Int = 0,
    val isInWatchlist: Boolean = false,
    val toastMessage: String? = null,
    val toastType: ToastType = ToastType.INFO,
    val collectionId: Int? = null,
    val collectionName: String? = null,
    val collectionPosterUrl: String? = null,
    val collectionItems: List<MediaItem> = emptyList(),
    val streamingServices: List<StreamingServiceUi> = emptyList(),
    val streamingRegionCode: String? = null,
    val spoilerBlur: Boolean = false,
    val person: PersonDetails? = null,
    val isPersonLoading: Boolean = false,
) {
    /** [block] applied only while this state still belongs to the title (id, type); else unchanged. */
    fun copyIfSameItem(id: Int, type: MediaType, block: DetailsUiState.() -> DetailsUiState): DetailsUiState =
        if (item?.id == id && item.mediaType == type) block() else this
}

/** A saved playback point of the title: where "Continue" starts. */
data class ResumeInfo(val season: Int?, val episode: Int?, val label: String, val positionMs: Long?)

/** Per season number: (watched episodes, episodes). */
data class SeasonProgressResult(val progress: Map<Int, Pair<Int, Int>>)

data class StreamingServiceUi(val name: String, val logoUrl: String?)

/** The state update of one load request, applied only while the screen still shows that title. */
internal fun updateState(model: DetailsViewModel, id: Int, type: MediaType, block: (DetailsUiState) -> DetailsUiState) =
    model.updateState(id, type, block)

internal fun isCurrentRequest(requestId: Long, model: DetailsViewModel, mediaType: MediaType, mediaId: Int): Boolean =
    model.isCurrentRequest(requestId, mediaType, mediaId)

/** The load steps' handle on [updateState]. */
internal object LoadSteps {
    fun updateState(model: DetailsViewModel, id: Int, type: MediaType, block: (DetailsUiState) -> DetailsUiState) =
        model.updateState(id, type, block)
}

/** Runs one part of the details load; a failure is logged and gives null. */
internal suspend fun <T> loadDetailsPart(scope: CoroutineScope, label: String, block: suspend CoroutineScope.() -> T): T? =
    try {
        scope.block()
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (t: Throwable) {
        logDetailsLoadFailure(label, t)
        null
    }

internal fun logDetailsLoadFailure(label: String, t: Throwable) {
    Log.w("DetailsViewModel", "details load failed: $label", t)
}
