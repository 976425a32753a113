/*
 * Serializable record whose addons text is optional and becomes null when missing from decoded
 * data.
 */
package com.zenvaria.tv.data.repository

import kotlinx.serialization.Serializable

@Serializable
private data class ProfileAccountSyncRow(
    val addons: String? = null,
)
