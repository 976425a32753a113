/*
 * Orders programs by ascending start time in UTC milliseconds, and equal starts compare as equal.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.IptvProgram
import java.util.Comparator

private class ReDeriveStartComparator : Comparator<IptvProgram> {
    override fun compare(a: IptvProgram, b: IptvProgram): Int =
        compareValues(a.startUtcMillis, b.startUtcMillis)
}
