package com.zenvaria.tv.data.repository

import java.util.Locale

internal fun String.toDisplayTitle(): String {
    // Hyphens become spaces: "top-rated  movies" gives "Top Rated Movies".
    val normalized = this.replace('-', ' ').split(' ').filter { it.isNotBlank() }
    val result = normalized.joinToString(" ") { token ->
        token.replaceFirstChar { it.uppercase(Locale.ROOT) }
    }
    return if (result.isBlank()) "Custom Catalog" else result
}
