/*
 * Captures List<CatalogConfig> as a runtime type so Gson can deserialize it despite erasure.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.CatalogConfig
import com.google.gson.reflect.TypeToken

class CatalogConfigListType : TypeToken<List<CatalogConfig>>()
