/*
 * Captures Map<String, List<CatalogConfig>> as a runtime type for Gson deserialization despite
 * erasure.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.CatalogConfig
import com.google.gson.reflect.TypeToken

class CatalogConfigListMapType : TypeToken<Map<String, List<CatalogConfig>>>()
