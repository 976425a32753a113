/*
 * One subtitle track: id, URL, language, label, provider and embedded flag.
 */
package com.zenvaria.tv.data.model

data class Subtitle(
    val id: String,
    val url: String,
    val lang: String,
    val label: String = "",
    val provider: String = "",
    val isEmbedded: Boolean = false
)
