/*
 * Reports no content type for any item and always returns null.
 */
package com.zenvaria.tv.ui.screens.settings

private inline fun contentType(index: Int, items: List<*>): Any? {
                        // Indexing still throws for an out-of-range index before null is returned.
                        items[index]
                        return null
                    }
