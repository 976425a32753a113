/*
 * Captures Map<String, String> as a runtime type so Gson can deserialize it.
 */
package com.zenvaria.tv.data.repository

import com.google.gson.reflect.TypeToken

class StringMapType : TypeToken<Map<String, String>>()
