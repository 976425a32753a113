package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.StalkerApi
import com.zenvaria.tv.data.model.IptvChannel

/** Fetches fresh channels (and the Stalker client, if any) for startup. */
internal suspend fun IptvRepository.fetchFreshStartup(
    config: IptvConfig
): Pair<List<IptvChannel>, StalkerApi?> = this.fetchFreshChannelsForStartup(config)
