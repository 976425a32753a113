package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.Profile
import com.google.gson.reflect.TypeToken

/**
 * Captures List<Profile> so Gson builds Profile objects, not raw maps.
 */
class CloudSyncRepositoryApplyCloudPayload3Type1 : TypeToken<List<Profile>>()
