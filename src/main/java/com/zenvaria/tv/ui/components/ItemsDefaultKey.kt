package com.zenvaria.tv.ui.components

// Default key provider for lazy items: no explicit key.
private object ItemsDefaultKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so no item gets an explicit key.
     */
    override fun invoke(it: Any?): Nothing? = null
}
