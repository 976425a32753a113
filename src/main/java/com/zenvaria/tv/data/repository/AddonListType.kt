/*
 * Captures List<Addon> as a runtime type so Gson can deserialize it despite erasure.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.Addon
import com.google.gson.reflect.TypeToken

class AddonListType : TypeToken<List<Addon>>()
