/*
 * Captures Map<String, List<String>> as a runtime type so Gson can deserialize it.
 */
package com.zenvaria.tv.data.repository

import com.google.gson.reflect.TypeToken

class StringListMapType : TypeToken<Map<String, List<String>>>()
