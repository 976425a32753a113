package com.zenvaria.tv.data.repository

import com.google.gson.reflect.TypeToken

/**
 * Gson type for a string-keyed map of string lists.
 */
class CloudSyncRepositoryApplyCloudPayload45Type1 : TypeToken<Map<String, List<String>>>()
