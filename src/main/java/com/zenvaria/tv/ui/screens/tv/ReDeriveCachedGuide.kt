package com.zenvaria.tv.ui.screens.tv

import com.zenvaria.tv.data.model.IptvNowNext

// Re-run the Now/Next derivation for the given channels over the already cached guide data.
internal suspend fun TvViewModel.reDeriveCachedGuide(channelIds: Set<String>): Map<String, IptvNowNext>? {
    // The result may be null, and callers must handle that.
    return iptvRepository.reDeriveCachedNowNext(channelIds)
}
