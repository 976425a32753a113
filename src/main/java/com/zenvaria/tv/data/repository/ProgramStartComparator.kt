package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.IptvProgram

/** buildNowNextFromXtreamListings — sortedBy { startUtcMillis }. */
internal class ProgramStartComparator : Comparator<IptvProgram> {
    /**
     * Orders by ascending start time; programs with equal starts compare as 0.
     */
    override fun compare(a: IptvProgram, b: IptvProgram): Int =
        compareValues(a.startUtcMillis, b.startUtcMillis)
}
