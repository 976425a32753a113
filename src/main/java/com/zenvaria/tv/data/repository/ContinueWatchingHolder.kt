package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.Category
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The last built continue-watching row, shared by the screens that may place it (home, search, discover). */
@Singleton
class ContinueWatchingHolder @Inject constructor() {
    private val _cwCategory = MutableStateFlow<Category?>(null)
    val cwCategory: StateFlow<Category?> = _cwCategory.asStateFlow()

    fun update(category: Category) {
        _cwCategory.value = category
    }
}
