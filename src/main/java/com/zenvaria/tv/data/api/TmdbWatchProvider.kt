package com.zenvaria.tv.data.api

import com.google.gson.annotations.SerializedName

/**
 * One streaming provider of a TMDB watch/providers region entry. A lower displayPriority is shown
 * first; it may be missing.
 */
data class TmdbWatchProvider(
    @SerializedName("provider_name") val providerName: String? = null,
    @SerializedName("logo_path") val logoPath: String? = null,
    @SerializedName("display_priority") val displayPriority: Int? = null
)
