/*
 * Serializable record carrying addons text, which must be present and non-null because it has no
 * default.
 */
package com.zenvaria.tv.data.repository

import kotlinx.serialization.Serializable

@Serializable
private data class ProfileAccountSyncUpdate(
    val addons: String,
)
