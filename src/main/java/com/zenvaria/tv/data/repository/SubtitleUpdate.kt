/*
 * Serializable payload holding a nullable default subtitle, keyed by its snake_case property name.
 */
package com.zenvaria.tv.data.repository

import kotlinx.serialization.Serializable

@Serializable
data class SubtitleUpdate(
    val default_subtitle: String?
)
