package com.zenvaria.tv.ui.screens.player

import com.zenvaria.tv.util.FrameRateUtils
import kotlinx.coroutines.CoroutineScope

// Warms the frame rate cache for the stream; the result is not used here.
internal fun prefetchFrameRate(
    url: String,
    baseRequestHeaders: Map<String, String>,
    streamHeaders: Map<String, String>
): suspend CoroutineScope.() -> Unit = {
    FrameRateUtils.detectFrameRateCached(url, baseRequestHeaders + streamHeaders)
}
