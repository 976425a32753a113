package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.IptvChannel
import com.zenvaria.tv.data.model.IptvNowNext

/** Fetches and parses the EPG at [epgUrl] for the given channels. */
internal suspend fun IptvRepository.fetchAndParseEpgAttempt(
    epgUrl: String,
    channels: List<IptvChannel>
): Map<String, IptvNowNext> = fetchAndParseEpg(epgUrl, channels)
