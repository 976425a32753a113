/*
 * Orders TMDB logo images so those with iso6391 "en" sort before all others.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TmdbImage

/** Prefer English logos. */
class LogoEnglishFirstComparator<T> : Comparator<TmdbImage> {
    override fun compare(a: TmdbImage, b: TmdbImage): Int =
        (b.iso6391 == "en").compareTo(a.iso6391 == "en")
}
