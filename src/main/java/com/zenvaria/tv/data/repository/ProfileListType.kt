/*
 * Captures List<Profile> as a runtime type so Gson can deserialize it despite erasure.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.Profile
import com.google.gson.reflect.TypeToken

class ProfileListType : TypeToken<List<Profile>>()
