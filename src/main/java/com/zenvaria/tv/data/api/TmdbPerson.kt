package com.zenvaria.tv.data.api

import com.google.gson.annotations.SerializedName

/** A person with the titles of their combined credits (appended to the person call). */
data class TmdbPerson(
    val id: Int = 0,
    val name: String? = null,
    @SerializedName("combined_credits") val combinedCredits: TmdbPersonCredits? = null
)

data class TmdbPersonCredits(
    val cast: List<TmdbMediaItem> = emptyList()
)
