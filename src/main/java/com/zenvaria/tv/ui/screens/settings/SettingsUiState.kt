package com.zenvaria.tv.ui.screens.settings

import com.zenvaria.tv.data.model.QualityFilterConfig
import com.zenvaria.tv.data.repository.WebhookUrlConfig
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
    // Version
    val appVersion: String = "",
    val toastMessage: String? = null,
    val toastType: ToastType = ToastType.INFO,
    val updateStatus: UpdateStatus = UpdateStatus.Idle,
)
