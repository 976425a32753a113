/*
 * Scores each channel by the first rule it meets, drops non-matches, and returns at most 200
 * channels, highest score first.
 */
package com.zenvaria.tv.ui.screens.tv.live

/** Fuzzy match: exact number > exact name > name prefix > substring > genre > country. */
internal suspend fun searchChannels(channels: List<EnrichedChannel>, q: String): List<EnrichedChannel> {
    return channels.asSequence().map { ch ->
        val name = ch.name.lowercase()
        // q is used unchanged against lowercased fields, so an uppercase query can match only the
        // number; the stable sort keeps input order for ties.
        val score = when {
            ch.number.toString() == q -> 1000
            name == q -> 900
            name.startsWith(q) -> 700
            name.contains(q) -> 500
            ch.genre.name.lowercase().contains(q) -> 250
            ch.country?.lowercase() == q -> 200
            else -> 0
        }
        ch to score
    }.filter { it.second > 0 }
        .sortedByDescending { it.second }
        .map { it.first }
        .take(200)
        .toList()
}
