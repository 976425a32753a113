package com.zenvaria.tv.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.zenvaria.tv.util.settingsDataStore
import kotlinx.coroutines.flow.map

/** How the cards of a row are drawn: wide (16:9 backdrops) or posters (2:3). */
enum class CardLayoutMode { LANDSCAPE, POSTER }

private fun rowLayoutKey(rowKey: String) = stringPreferencesKey("row_layout_$rowKey")

/** The stored layout of one row ("home:<category id>"); rows without a choice are landscape. */
@Composable
fun rememberCatalogueRowLayoutMode(rowKey: String): CardLayoutMode {
    val context = LocalContext.current
    val mode by remember(rowKey) {
        context.settingsDataStore.data.map { prefs ->
            prefs[rowLayoutKey(rowKey)]?.let { runCatching { CardLayoutMode.valueOf(it) }.getOrNull() } ?: CardLayoutMode.LANDSCAPE
        }
    }.collectAsState(CardLayoutMode.LANDSCAPE)
    return mode
}

/** Switches a row between landscape and poster cards. */
suspend fun toggleCatalogueRowLayoutMode(context: Context, rowKey: String) {
    context.settingsDataStore.edit { prefs ->
        val current = prefs[rowLayoutKey(rowKey)]?.let { runCatching { CardLayoutMode.valueOf(it) }.getOrNull() }
        prefs[rowLayoutKey(rowKey)] = if (current == CardLayoutMode.POSTER) CardLayoutMode.LANDSCAPE.name else CardLayoutMode.POSTER.name
    }
}

/** A grey block that stands where content is still loading. */
@Composable
fun SkeletonBox(modifier: Modifier = Modifier) {
    Box(modifier = modifier.background(Color(0xFF2A2A2A)))
}
