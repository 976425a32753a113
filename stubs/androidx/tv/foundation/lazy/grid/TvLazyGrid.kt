// Stand-in for androidx.tv:tv-foundation's grid types, which no registry here serves: Compose foundation's own.
package androidx.tv.foundation.lazy.grid

typealias TvGridItemSpan = androidx.compose.foundation.lazy.grid.GridItemSpan
typealias TvLazyGridItemSpanScope = androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
typealias TvLazyGridItemScope = androidx.compose.foundation.lazy.grid.LazyGridItemScope
