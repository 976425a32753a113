package com.zenvaria.tv.ui.screens.tv

import com.zenvaria.tv.data.model.IptvSnapshot
import com.zenvaria.tv.data.repository.IptvConfig

/** State of the Live TV screen: the loaded snapshot, load progress or error, and the IPTV config. */
data class TvUiState(
    val isLoading: Boolean = false,
    val loadingMessage: String? = null,
    val error: String? = null,
    val loadingPercent: Int = 0,
    val snapshot: IptvSnapshot = IptvSnapshot(),
    val config: IptvConfig = IptvConfig(),
    /** False until the config has been read, and while no playlist or portal is set. */
    val isConfigured: Boolean = false,
    val configLoaded: Boolean = false
)
