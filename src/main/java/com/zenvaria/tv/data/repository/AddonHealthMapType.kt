/*
 * Lets Gson keep the generic type of a string-keyed addon health map.
 */
package com.zenvaria.tv.data.repository

import com.google.gson.reflect.TypeToken

internal class AddonHealthMapType : TypeToken<Map<String, StreamRepository.AddonRuntimeHealth>>()
