/*
 * Runs publishMerged at once and then records when that publish finished.
 */
package com.zenvaria.tv.ui.screens.home

import android.os.SystemClock
import com.zenvaria.tv.data.model.Category
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

/** Publishes the merged custom catalogs and records the time of this publish. */
internal fun HomeViewModel.publishMergedNow(
    lastCustomCatalogPublishMs: Ref.LongRef,
    customIds: Set<String>,
    loadedById: ConcurrentHashMap<String, Category>,
    existingCustomById: Map<String, Category>,
    baseById: Map<String, Category>
) {
    publishMerged(customIds, loadedById, existingCustomById, baseById)
    // elapsedRealtime is monotonic since boot, so later elapsed-time comparisons are not affected
    // by wall-clock changes.
    lastCustomCatalogPublishMs.element = SystemClock.elapsedRealtime()
}
