/*
 * A Gson type token that keeps the List<QualityFilterConfig> element type for generic
 * deserialization.
 */
package com.zenvaria.tv.ui.screens.settings

import com.zenvaria.tv.data.model.QualityFilterConfig
import com.google.gson.reflect.TypeToken

internal object SettingsViewModelQualityFiltersTypeToken : TypeToken<List<QualityFilterConfig>>()
