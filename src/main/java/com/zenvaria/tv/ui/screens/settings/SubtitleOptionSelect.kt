/*
 * Passes the chosen option to the onSelect callback unchanged.
 */
package com.zenvaria.tv.ui.screens.settings

private inline fun select(onSelect: (String) -> Unit, option: String) {
                                onSelect(option)
                            }
