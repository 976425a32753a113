/*
 * Orders stream sources by the wrapped comparator first. Only on a tie does it compare the source
 * text, lowercased with the US locale so the device language cannot change the order.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.StreamSource
import java.util.Comparator
import java.util.Locale

private class ThenByComparator(
    private val thisThenBy: Comparator<StreamSource>,
) : Comparator<StreamSource> {
    override fun compare(a: StreamSource, b: StreamSource): Int {
        val primary = thisThenBy.compare(a, b)
        if (primary != 0) return primary
        return compareValues(a.source.lowercase(Locale.US), b.source.lowercase(Locale.US))
    }
}
