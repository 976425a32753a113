/*
 * Captures Map<String, List<Int>> as a runtime type so Gson can deserialize it.
 */
package com.zenvaria.tv.data.repository

import com.google.gson.reflect.TypeToken

class IntListMapType : TypeToken<Map<String, List<Int>>>()
