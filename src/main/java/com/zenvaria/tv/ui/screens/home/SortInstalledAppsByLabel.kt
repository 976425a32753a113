package com.zenvaria.tv.ui.screens.home

import java.util.Locale

/**
 * Orders installed-app entries by their label (the pair's second value),
 * ignoring case.
 */
internal fun sortInstalledAppsByLabel(apps: List<Pair<String, String>>): List<Pair<String, String>> =
    apps.sortedBy { it.second.lowercase(Locale.ROOT) }
