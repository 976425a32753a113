/*
 * Derives an item key by handing the index and the item at that index to the key lambda.
 */
package com.zenvaria.tv.ui.screens.settings

private inline fun <T> key(index: Int, items: List<T>, key: (index: Int, item: T) -> Any): Any {
                        val option = items[index]
                        return key(index, option)
                    }
