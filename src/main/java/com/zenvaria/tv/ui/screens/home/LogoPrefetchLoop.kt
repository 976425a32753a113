/*
 * After 1.5 s, preloads logos row by row from index initialLogoPrefetchRows to the end, pausing
 * 300 ms between rows.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.Category
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal suspend fun HomeViewModel.logoPrefetchLoop(categories: Ref.ObjectRef<List<Category>>) {
    delay(1500L)
    for (rowIdx in initialLogoPrefetchRows until categories.element.size) {
        preloadLogosForCategory(rowIdx, false)
        delay(300L)
    }
}
