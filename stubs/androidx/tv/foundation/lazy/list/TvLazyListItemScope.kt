// Stand-in for androidx.tv:tv-foundation's list item scope, which no registry here serves: Compose foundation's own.
package androidx.tv.foundation.lazy.list

typealias TvLazyListItemScope = androidx.compose.foundation.lazy.LazyItemScope
