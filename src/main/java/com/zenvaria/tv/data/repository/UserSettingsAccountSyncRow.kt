/*
 * Models a serializable record whose only field is an optional settings JSON object.
 */
package com.zenvaria.tv.data.repository

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Input without a settings key decodes to null through the default.
 */
@Serializable
internal data class UserSettingsAccountSyncRow(
    val settings: JsonObject? = null
)
