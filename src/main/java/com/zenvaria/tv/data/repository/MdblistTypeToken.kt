/*
 * Gson type token for reading a list of maps with untyped values.
 */
package com.zenvaria.tv.data.repository

import com.google.gson.reflect.TypeToken

class MdblistTypeToken : TypeToken<List<Map<String, Any?>>>()
