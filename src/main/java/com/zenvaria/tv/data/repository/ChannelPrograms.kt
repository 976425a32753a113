package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.IptvProgram

/** buildNowNextFromXtreamListings — per-channel program list. */
internal data class ChannelPrograms(
    val programs: MutableList<IptvProgram> = mutableListOf()
)
