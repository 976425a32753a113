/*
 * Tells movie items from TV items; it has exactly two constants.
 */
package com.zenvaria.tv.data.model

enum class MediaType {
    MOVIE,
    TV
}
