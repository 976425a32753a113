/*
 * A Gson type token for reading a JSON array as List<TraktWatchlistItem>.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TraktWatchlistItem
import com.google.gson.reflect.TypeToken

class WatchlistPageListType : TypeToken<List<TraktWatchlistItem>>()
