/*
 * A suspending check that returns true only for values above zero, so zero and negatives give
 * false.
 */
package com.zenvaria.tv.ui.screens.tv.live

internal class EpgGridPositiveValuePredicate : suspend (Int) -> Boolean {
    override suspend fun invoke(value: Int): Boolean {
        return value > 0
    }
}
