package com.zenvaria.tv.data.repository

import com.google.gson.reflect.TypeToken

/**
 * Keeps the value type so Gson builds IptvCloudProfileState entries.
 */
class CloudSyncRepositoryApplyCloudPayload33Type1 : TypeToken<Map<String, IptvCloudProfileState>>()
