/*
 * Captures Map<String, IptvCloudProfileState> as a runtime type for Gson deserialization despite
 * erasure.
 */
package com.zenvaria.tv.data.repository

import com.google.gson.reflect.TypeToken

class IptvCloudProfileStateMapType : TypeToken<Map<String, IptvCloudProfileState>>()
