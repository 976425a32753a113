package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.IptvProgram
import java.util.Comparator

/**
 * buildNowNextFromXtreamListings — sortedBy { startUtcMillis }.
 * Sorts by start time, earliest first. Equal starts compare as zero, so a stable sort keeps input
 * order.
 */
internal class ProgramStartComparator : Comparator<IptvProgram> {
    /**
     * Orders by ascending start time; programs with equal starts compare as 0.
     */
    override fun compare(a: IptvProgram, b: IptvProgram): Int =
        compareValues(a.startUtcMillis, b.startUtcMillis)
}
