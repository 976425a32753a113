/*
 * Orders map entries by Int value, highest first, so 5 sorts before 2.
 */
package com.zenvaria.tv.ui.screens.settings

private class SubtitleOptionsDescendingComparator<T> : Comparator<Map.Entry<*, Int>> {
    override fun compare(a: Map.Entry<*, Int>, b: Map.Entry<*, Int>): Int = compareValues(b.value, a.value)
}
