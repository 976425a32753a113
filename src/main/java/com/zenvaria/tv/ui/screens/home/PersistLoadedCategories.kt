/*
 * Writes the referenced category list to the cache and ignores any failure.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.Category
import kotlin.jvm.internal.Ref

internal suspend fun HomeViewModel.persistLoadedCategories(categories: Ref.ObjectRef<List<Category>>) {
    runCatching { persistCategoriesCache(categories.element) }
}
