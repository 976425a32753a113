package com.zenvaria.tv.util

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** App-wide settings store (file "settings"), one instance per process. */
val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/** Function form of [settingsDataStore], for callers that use it as a call. */
@JvmName("settingsDataStoreOf")
fun Context.getSettingsDataStore(): DataStore<Preferences> = settingsDataStore
