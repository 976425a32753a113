package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.Addon
import com.google.gson.reflect.TypeToken

/**
 * Captures the map-of-addon-lists type so Gson can rebuild element types.
 */
class CloudSyncRepositoryApplyCloudPayload18Type1 : TypeToken<Map<String, List<Addon>>>()
