/*
 * A MediaItem mapper that ignores its item and always returns null.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.MediaItem

private object NullItemMapper : (MediaItem) -> Nothing? {
    override fun invoke(item: MediaItem): Nothing? = null
}
