/*
 * Makes one device-code token poll to Trakt with the repository's client ID and secret, and does
 * not retry.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TokenPollRequest
import com.zenvaria.tv.data.api.TraktToken

internal suspend fun TraktRepository.pollTokenOnce(deviceCode: String): TraktToken {
    return traktApi.pollToken(TokenPollRequest(deviceCode, clientId, clientSecret))
}
