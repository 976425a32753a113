package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.Addon
import com.google.gson.reflect.TypeToken

/**
 * Captures List<Addon> so Gson does not fall back to untyped maps.
 */
class CloudSyncRepositoryApplyCloudPayload20Type1 : TypeToken<List<Addon>>()
