package com.zenvaria.tv.data.repository

import com.google.gson.reflect.TypeToken

/**
 * Keeps ContinueWatchingItem lists typed when Gson reads the map.
 */
class CloudSyncRepositoryApplyCloudPayload41Type1 : TypeToken<Map<String, List<ContinueWatchingItem>>>()
