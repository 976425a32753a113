package com.zenvaria.tv.util

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

// App-wide (not per-profile) keys of the settings store.

/** Theme name; readers fall back to "Midnight". */
val THEME_KEY: Preferences.Key<String> = stringPreferencesKey("theme")
val OLED_BLACK_BACKGROUND_KEY: Preferences.Key<Boolean> = booleanPreferencesKey("oled_black_background")
val FOCUS_BORDER_COLOR_KEY: Preferences.Key<String> = stringPreferencesKey("focus_border_color")
/** Forced device mode; unset means the detected one. */
val DEVICE_MODE_OVERRIDE_KEY: Preferences.Key<String> = stringPreferencesKey("device_mode_override")
val SKIP_PROFILE_SELECTION_KEY: Preferences.Key<Boolean> = booleanPreferencesKey("skip_profile_selection")
/** Language code last chosen in any profile. */
val LAST_APP_LANGUAGE_KEY: Preferences.Key<String> = stringPreferencesKey("last_app_language")
