package com.zenvaria.tv.ui.screens.tv.live

import com.zenvaria.tv.data.model.IptvChannel

/** Where D-pad focus is on the Live TV screen. */
enum class LiveTvFocusZone { CATEGORY_LIST, CHANNEL_LIST, EPG, TOPBAR }

/** A playlist channel with its display number, genre and country worked out. */
data class EnrichedChannel(
    val id: String,
    val name: String,
    val number: Int,
    val genre: Genre,
    val country: String?,
    val group: String,
    val streamUrl: String,
    val logoUrl: String?
)

/** The enriched channel list the screen works on. */
data class EnrichedChannels(val all: List<EnrichedChannel> = emptyList())

private val genreWords = listOf(
    Genre.Sports to listOf("sport"), Genre.Movies to listOf("movie", "cinema", "film"),
    Genre.Series to listOf("series"), Genre.News to listOf("news"), Genre.Kids to listOf("kids", "children", "cartoon"),
    Genre.Music to listOf("music"), Genre.Docs to listOf("doc", "nature", "history")
)

// Group titles such as "UK | News" or "DE: Sport" name the country first.
private val countryPrefix = Regex("""^([A-Za-z]{2,3})\s*[|:]\s*""")

/** [fallbackNumber] is used when the playlist gives no channel number. */
fun IptvChannel.enrich(fallbackNumber: Int): EnrichedChannel {
    val text = "$group $name".lowercase()
    return EnrichedChannel(
        id = id,
        name = name.ifBlank { id },
        number = number ?: fallbackNumber,
        genre = genreWords.firstOrNull { (_, words) -> words.any { it in text } }?.first ?: Genre.General,
        country = country?.uppercase() ?: countryPrefix.find(group)?.groupValues?.get(1)?.uppercase(),
        group = group.ifBlank { "Uncategorized" },
        streamUrl = streamUrl,
        logoUrl = logoUrl
    )
}

/** A sidebar category: "all", "fav", "recent", "countries" with "country:XX" children, or "group:<name>". */
data class LiveCategory(
    val id: String,
    val label: String,
    val count: Int,
    val isNew: Boolean = false,
    val playlistGroupName: String? = null,
    val children: List<LiveCategory> = emptyList(),
    val flagEmoji: String? = null
)

/** [top]: all (its children are the groups), favourites, recent; [countries]: each with its groups. */
data class LiveCategoryTree(val top: List<LiveCategory>, val countries: List<LiveCategory> = emptyList())

data class LiveCategoryIndex(val byId: Map<String, EnrichedChannel>)

fun List<EnrichedChannel>.buildCategoryIndex(): LiveCategoryIndex = LiveCategoryIndex(associateBy { it.id })

// Playlists write "UK" where the region code is GB.
private fun flagOf(country: String): String? =
    if (country.length == 2) (if (country == "UK") "GB" else country).map { Character.toChars(0x1F1E6 + (it - 'A')).concatToString() }.joinToString("") else null

/**
 * Groups follow the provider's order; hidden groups are left out unless re-added by hand, and
 * groups removed by hand are left out.
 */
fun buildCategoryTree(
    enriched: List<EnrichedChannel>,
    favouriteCount: Int,
    recentCount: Int,
    hiddenRaw: Set<String>,
    manuallyReadded: Set<String>,
    manuallyRemoved: Set<String>,
    providerOrder: List<String>
): LiveCategoryTree {
    val byGroup = enriched.groupBy { it.group }
    val order = providerOrder.filter { it in byGroup } + byGroup.keys.filter { it !in providerOrder }
    val groups = order
        .filter { (it !in hiddenRaw || it in manuallyReadded) && it !in manuallyRemoved }
        .map { LiveCategory("group:$it", it, byGroup.getValue(it).size, isNew = it in manuallyReadded, playlistGroupName = it) }
    val countries = enriched.filter { it.country != null }.groupBy { it.country!! }.toSortedMap().map { (c, list) ->
        val countryGroups = list.groupBy { it.group }.map { (g, chs) -> LiveCategory("group:$g", g, chs.size, playlistGroupName = g) }
        LiveCategory("country:$c", c, list.size, children = countryGroups, flagEmoji = flagOf(c))
    }
    return LiveCategoryTree(
        buildList {
            add(LiveCategory("all", "All channels", enriched.size, children = groups))
            add(LiveCategory("fav", "Favourites", favouriteCount))
            if (recentCount > 0) add(LiveCategory("recent", "Recent", recentCount))
        },
        countries
    )
}

/** The channels a category lists; favourites and recents keep their own order. */
fun channelsForCategory(
    categoryId: String,
    enriched: List<EnrichedChannel>,
    index: LiveCategoryIndex,
    favouriteIds: List<String>,
    recentIds: Collection<String>
): List<EnrichedChannel> = when {
    categoryId == "fav" -> favouriteIds.mapNotNull { index.byId[it] }
    categoryId == "recent" -> recentIds.mapNotNull { index.byId[it] }
    categoryId.startsWith("country:") -> enriched.filter { it.country == categoryId.removePrefix("country:") }
    categoryId.startsWith("group:") -> enriched.filter { it.group == categoryId.removePrefix("group:") }
    else -> enriched
}
