package com.zenvaria.tv.data.repository

import com.google.gson.reflect.TypeToken

/**
 * Keeps the CloudTraktToken value type so Gson builds typed token entries.
 */
class CloudSyncRepositoryApplyCloudPayload41TraktTokenType1 : TypeToken<Map<String, TraktRepository.CloudTraktToken>>()
