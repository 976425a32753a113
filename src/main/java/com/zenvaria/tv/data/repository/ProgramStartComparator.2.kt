package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.IptvProgram
import java.util.Comparator

/**
 * Sorts by start time, earliest first. Equal starts compare as zero, so a stable sort keeps input
 * order.
 */
private class ProgramStartComparator : Comparator<IptvProgram> {
    override fun compare(a: IptvProgram, b: IptvProgram): Int =
        compareValues(a.startUtcMillis, b.startUtcMillis)
}
