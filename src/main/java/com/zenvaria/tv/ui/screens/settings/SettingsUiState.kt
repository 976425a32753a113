package com.zenvaria.tv.ui.screens.settings

import com.zenvaria.tv.data.model.Addon
import com.zenvaria.tv.data.model.CatalogConfig
import com.zenvaria.tv.data.model.QualityFilterConfig
import com.zenvaria.tv.data.repository.IptvPlaylistEntry
import com.zenvaria.tv.data.repository.AuthRepository
import com.zenvaria.tv.data.repository.HomeServerCatalogCandidate
import com.zenvaria.tv.data.repository.HomeServerConnection
import com.zenvaria.tv.data.repository.WebhookUrlConfig
import com.zenvaria.tv.server.WebAppServer
import com.zenvaria.tv.ui.components.ToastType
import com.zenvaria.tv.updater.UpdateStatus

/** What the settings screen shows; [SettingsViewModel.loadSettings] fills it from the settings store. */
data class SettingsUiState(
    // Keys and service URLs
    val tmdbApiKey: String = "",
    val traktClientId: String = "",
    val traktClientSecret: String = "",
    val frigateUrl: String = "",
    val episeerrUrl: String = "",
    // Playback
    val autoPlayNext: Boolean = true,
    val autoPlaySingleSource: Boolean = true,
    val autoPlayMinQuality: String = "Any",
    val frameRateMatchingMode: String = "Off",
    val volumeBoostDb: Int = 0,
    val showLoadingStats: Boolean = false,
    val customUserAgent: String = "",
    val defaultAudioLanguage: String = "",
    val qualityFilters: List<QualityFilterConfig> = emptyList(),
    // Subtitles
    val defaultSubtitle: String = "",
    val secondarySubtitle: String = "",
    val filterSubtitlesByLanguage: Boolean = false,
    val subtitleStyle: String = "Default",
    val subtitleSize: String = "Medium",
    val subtitleColor: String = "White",
    val subtitleOffset: String = "0",
    // Appearance
    val theme: String = "Midnight",
    val focusBorderColor: String = "",
    val oledBlackBackground: Boolean = false,
    val cardLayoutMode: String = "Poster",
    val clockFormat: String = "24h",
    val deviceModeOverride: String = "",
    val spoilerBlur: Boolean = false,
    val showBudget: Boolean = false,
    val includeSpecials: Boolean = false,
    val trailerAutoPlay: Boolean = true,
    val trailerSoundEnabled: Boolean = false,
    val trailerDelay: Int = 3,
    // Language
    val contentLanguage: String = "en-US",
    // Network
    val dnsProvider: String = "SYSTEM",
    val dnsStatus: String? = null,
    // Webhooks
    val webhookUrls: List<WebhookUrlConfig> = emptyList(),
    val webhookEnabled: Boolean = false,
    val webhookInterval: Int = 30,
    val webhookCompletionPercent: Int = 90,
    val watchlistApiEnabled: Boolean = false,
    val watchlistApiPort: Int = WebAppServer.DEFAULT_PORT,
    // Cloud account and sync
    val isLoggedIn: Boolean = false,
    val email: String? = null,
    val pendingProfileSwitch: Boolean = false,
    val isForceCloudSyncing: Boolean = false,
    val isCloudPairing: Boolean = false,
    val cloudPairCode: AuthRepository.CloudPairingCode? = null,
    val isCloudAuthWorking: Boolean = false,
    val cloudAuthError: String? = null,
    val syncServerUrl: String = "",
    val syncServerStatus: String? = null,
    val lanSyncMaster: Boolean = false,
    val lanSyncLastModified: Long? = null,
    // Trakt login
    val isTraktAuthenticated: Boolean = false,
    val traktUserCode: String? = null,
    val traktVerificationUrl: String? = null,
    // Home server
    val selectedHomeServer: HomeServerConnection? = null,
    val homeServerConnections: List<HomeServerConnection> = emptyList(),
    val homeServerCatalogs: List<HomeServerCatalogCandidate> = emptyList(),
    val isConnectingHomeServer: Boolean = false,
    val showPlexHomeServerPin: Boolean = false,
    val plexHomeServerPinCode: String? = null,
    val plexHomeServerLinkUrl: String? = null,
    val plexHomeServerToast: String? = null,
    val plexHomeServerToastType: ToastType = ToastType.INFO,
    val plexHomeServerError: String? = null,
    val plexHomeServerUrl: String? = null,
    val plexHomeServerConnected: HomeServerConnection? = null,
    val connectedHomeServers: List<HomeServerConnection> = emptyList(),
    // Launcher and home rows
    val launcherMode: Boolean = false,
    val pinnedApps: List<String> = emptyList(),
    val cwPlacement: String = "HOME",
    val cwHidden: Boolean = false,
    val cwSortOrder: Int = 0,
    val watchlistPlacement: String = "HOME",
    val watchlistHidden: Boolean = false,
    val watchlistSortOrder: Int = 0,
    // Version
    val appVersion: String = "",
    val toastMessage: String? = null,
    val toastType: ToastType = ToastType.INFO,
    val updateStatus: UpdateStatus = UpdateStatus.Idle,
    // Live TV
    val iptvM3uUrl: String = "",
    val iptvEpgUrl: String = "",
    val iptvStalkerUrl: String = "",
    val iptvStalkerMac: String = "",
    val iptvPlaylists: List<IptvPlaylistEntry> = emptyList(),
    val iptvChannelCount: Int = 0,
    val iptvProgrammeCount: Int = 0,
    val iptvError: String? = null,
    val iptvStatusMessage: String? = null,
    // Addons and catalogs
    val addons: List<Addon> = emptyList(),
    val catalogs: List<CatalogConfig> = emptyList(),
    val allCatalogsForPicker: List<CatalogConfig> = emptyList(),
)
