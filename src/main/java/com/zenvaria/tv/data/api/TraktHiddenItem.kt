package com.zenvaria.tv.data.api

import com.google.gson.annotations.SerializedName

/**
 * One hidden item of users/hidden/{section}; show is set for hidden shows.
 */
data class TraktHiddenItem(
    @SerializedName("hidden_at") val hiddenAt: String? = null,
    val type: String? = null,
    val show: TraktShow? = null
)
