/*
 * Eight genre values, with General as the last entry.
 */
package com.zenvaria.tv.ui.screens.tv.live

enum class Genre {
    Sports, Movies, Series, News, Kids, Music, Docs, General
}
