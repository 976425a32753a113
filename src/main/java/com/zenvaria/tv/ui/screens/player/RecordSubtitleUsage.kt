/*
 * Counts how often each normalized subtitle language is chosen, keeping the counts in the settings
 * DataStore as a JSON map from language to count.
 */
package com.zenvaria.tv.ui.screens.player

import androidx.datastore.preferences.core.edit

import com.zenvaria.tv.data.model.Subtitle
import com.zenvaria.tv.util.getSettingsDataStore
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.flow.first

internal suspend fun PlayerViewModel.recordSubtitleUsage(subtitle: Subtitle) {
        // Falls back to the label when lang is blank, and records nothing if both are blank.
        val languageKey = subtitle.lang.ifBlank { subtitle.label }
        if (languageKey.isBlank()) return
        val normalized = normalizeLanguage(languageKey)
        if (normalized.isBlank()) return
        val current = context.getSettingsDataStore().data.first()[subtitleUsageKey()]
        val mapType = TypeToken.getParameterized(
            MutableMap::class.java,
            String::class.java,
            Int::class.javaObjectType
        ).type
        val usage = if (current.isNullOrBlank()) {
            mutableMapOf()
        } else {
            gson.fromJson<MutableMap<String, Int>>(current, mapType)!!
        }
        // A first use stores 1, and an existing count of 2 becomes 3.
        usage[normalized] = (usage[normalized] ?: 0) + 1
        context.getSettingsDataStore().edit { prefs ->
            prefs[subtitleUsageKey()] = gson.toJson(usage)
        }
    }
