/*
 * Holds ready-made composable lambdas for the details screen's TV lazy list: fixed-height spacers
 * used as list items, plus empty content for a surface. Because each is a val on an object, every
 * access returns the same lambda instance.
 */
package com.zenvaria.tv.ui.screens.details

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.foundation.lazy.list.TvLazyListItemScope

// Shared composable lambdas used by DetailsScreen.
object DetailsScreenLambdas {
    /**
     * Adds a 4 dp vertical gap when passed as a list item's content.
     */
    internal val smallSpacer: @Composable TvLazyListItemScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
    }

    /**
     * Draws the same 4 dp gap as smallSpacer, but as a separate instance.
     */
    internal val lambda_2: @Composable TvLazyListItemScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
    }

    internal val lambda_3: @Composable TvLazyListItemScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
    }

    internal val lambda_4: @Composable TvLazyListItemScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
    }

    /**
     * Adds a 20 dp gap, five times the 4 dp spacers.
     */
    internal val endSpacer: @Composable TvLazyListItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }

    // Empty content for a focusable surface.
    internal val emptySurfaceContent: @Composable BoxScope.(Boolean) -> Unit = {
    }
}
