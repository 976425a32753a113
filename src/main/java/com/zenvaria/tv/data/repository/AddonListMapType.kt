/*
 * Captures Map<String, List<Addon>> as a runtime type so Gson can deserialize it despite generic
 * erasure.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.Addon
import com.google.gson.reflect.TypeToken

class AddonListMapType : TypeToken<Map<String, List<Addon>>>()
