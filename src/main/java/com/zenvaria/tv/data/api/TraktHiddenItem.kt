package com.zenvaria.tv.data.api

/**
 * One hidden item of users/hidden/{section}; show is set for hidden shows.
 */
data class TraktHiddenItem(
    val type: String? = null,
    val show: TraktShow? = null
)
