/*
 * Captures Map<String, List<LocalWatchlistItem>> as a runtime type for Gson deserialization.
 */
package com.zenvaria.tv.data.repository

import com.google.gson.reflect.TypeToken

class LocalWatchlistItemListMapType : TypeToken<Map<String, List<LocalWatchlistItem>>>()
