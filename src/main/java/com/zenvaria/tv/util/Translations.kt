package com.zenvaria.tv.util

/**
 * Looks up the UI text for [text], its English source string. The tree holds no translation
 * table, so the English text is returned unchanged.
 */
fun tr(text: String): String = text
