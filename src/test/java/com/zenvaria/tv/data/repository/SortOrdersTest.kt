/*
 * Pins the ordering rules of the repository comparators on small lists, with no Android runtime
 * needed. A chained comparator takes the one it wraps as the first key and only breaks that
 * comparator's ties. Each expected list also shows where null values land.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TmdbImage
import com.zenvaria.tv.data.api.TmdbMediaItem
import com.zenvaria.tv.data.api.TraktWatchlistItem
import com.zenvaria.tv.data.model.IptvProgram
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType
import org.junit.Assert.assertEquals
import org.junit.Test

class SortOrdersTest {
    @Test
    fun popularityBreaksTiesOfTheFirstOrderAndRanksMissingLast() {
        val byVotes = VoteCountDescendingComparator()
        val items = listOf(
            TmdbMediaItem(id = 1, voteCount = 10, popularity = null),
            TmdbMediaItem(id = 2, voteCount = 10, popularity = 5.0),
            TmdbMediaItem(id = 3, voteCount = 50, popularity = 1.0),
            TmdbMediaItem(id = 4, voteCount = 10, popularity = 9.0),
        )
        // Votes descending puts 3 (50) first. Among the three items at 10, popularity descending
        // gives 4 (9.0), then 2 (5.0), with 1 (null) last.
        assertEquals(listOf(3, 4, 2, 1), items.sortedWith(ThenPopularityDescendingComparator(byVotes)).map { it.id })
    }

    @Test
    fun undatedReleasesSortFirst() {
        val items = listOf(
            TmdbMediaItem(id = 1, releaseDate = "2024-05-01"),
            TmdbMediaItem(id = 2, releaseDate = null),
            TmdbMediaItem(id = 3, releaseDate = "1999-01-01"),
        )
        // The undated item leads, and the two dated ones follow oldest first.
        assertEquals(listOf(2, 3, 1), items.sortedWith(ReleaseDateComparator<Any>()).map { it.id })
    }

    @Test
    fun watchlistNewestListedFirstAndUnlistedLast() {
        val items = listOf(
            TraktWatchlistItem(listedAt = "2024-01-01T00:00:00.000Z", type = "a"),
            TraktWatchlistItem(listedAt = null, type = "b"),
            TraktWatchlistItem(listedAt = "2025-03-01T00:00:00.000Z", type = "c"),
        )
        // The newest listedAt comes first, then the older one, and the null one last.
        assertEquals(listOf("c", "a", "b"), items.sortedWith(WatchlistListedAtComparator()).map { it.type })
    }

    @Test
    fun englishLogosFirstOthersKeepTheirOrder() {
        val images = listOf(TmdbImage(iso6391 = "fr", width = 1), TmdbImage(iso6391 = "en", width = 2), TmdbImage(iso6391 = null, width = 3))
        // Only "en" moves ahead; fr and null keep their input order, which relies on sortedWith
        // being stable.
        assertEquals(listOf(2, 1, 3), images.sortedWith(LogoEnglishFirstComparator<Any>()).map { it.width })
    }

    @Test
    fun sourceOrderThenNewestAdded() {
        fun item(id: Int, order: Int?, addedAt: Long?) =
            MediaItem(id = id, title = "t$id", mediaType = MediaType.MOVIE, sourceOrder = order, addedAt = addedAt)
        val items = listOf(item(1, 2, 100), item(2, 1, null), item(3, 1, 300), item(4, null, 5))
        val order = MediaItemAddedAtDescendingComparator(MediaItemSourceOrderComparator())
        // Source order runs ascending with null first, so 4 leads. Ties at order 1 go newest added
        // first, 3 (300) before 2 (null). Item 1, with order 2, ends the list.
        assertEquals(listOf(4, 3, 2, 1), items.sortedWith(order).map { it.id })
    }

    @Test
    fun programmesByStartKeepInputOrderOnEqualStarts() {
        val programmes = listOf(
            IptvProgram("late", null, 300, 400),
            IptvProgram("first", null, 100, 200),
            IptvProgram("second", null, 100, 150),
        )
        // The two items starting at 100 keep their input order, even though second ends earlier;
        // late, at 300, comes after them.
        assertEquals(listOf("first", "second", "late"), programmes.sortedWith(ProgramStartComparator()).map { it.title })
    }
}
