/*
 * Three kinds a toast can be: success, error or informational.
 */
package com.zenvaria.tv.ui.screens.watchlist

enum class ToastType {
    SUCCESS,
    ERROR,
    INFO
}
