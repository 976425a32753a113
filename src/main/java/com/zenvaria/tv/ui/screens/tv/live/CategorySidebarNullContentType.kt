package com.zenvaria.tv.ui.screens.tv.live

/** Content type of every sidebar category item: always null. */
object CategorySidebarNullContentType : (Any) -> Nothing? {
    /**
     * Always null, so every category row shares one content type.
     */
    override fun invoke(category: Any): Nothing? = null
}
