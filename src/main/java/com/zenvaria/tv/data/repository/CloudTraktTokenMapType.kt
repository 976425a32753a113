/*
 * Captures a map of TraktRepository.CloudTraktToken values as a runtime type for Gson.
 */
package com.zenvaria.tv.data.repository

import com.google.gson.reflect.TypeToken

class CloudTraktTokenMapType : TypeToken<Map<String, TraktRepository.CloudTraktToken>>()
