/*
 * Captures Map<String, List<ContinueWatchingItem>> as a runtime type for Gson deserialization.
 */
package com.zenvaria.tv.data.repository

import com.google.gson.reflect.TypeToken

class ContinueWatchingItemListMapType : TypeToken<Map<String, List<ContinueWatchingItem>>>()
