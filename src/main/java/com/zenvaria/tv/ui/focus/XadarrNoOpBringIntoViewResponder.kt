/*
 * Answers bring-into-view requests by doing nothing: the rect passes up unchanged and no scroll
 * happens, leaving scrolling to manual code.
 */
package com.zenvaria.tv.ui.focus

import androidx.compose.foundation.relocation.BringIntoViewResponder
import androidx.compose.ui.geometry.Rect

internal object XadarrNoOpBringIntoViewResponder : BringIntoViewResponder {
    override fun calculateRectForParent(localRect: Rect): Rect = localRect

    override suspend fun bringChildIntoView(localRect: () -> Rect?) = Unit
}
