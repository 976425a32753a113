/*
 * Backs the settings screen. One state flow holds everything the screen shows. It is filled by a
 * full reload from the preferences store and by collectors of the auth, connection, addon,
 * catalog, IPTV and profile flows. Each simple setter goes through edit, which writes one change
 * on the IO dispatcher and then calls loadSettings, so the screen shows what was stored rather
 * than what was typed. Per-profile settings are read through key functions rather than constants,
 * so each call builds the key of the profile active at that moment. The pairing flows, cloud
 * pushes and IPTV loads each keep their own job, which is cancelled when the flow is restarted.
 */
package com.zenvaria.tv.ui.screens.settings

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.zenvaria.tv.data.model.QualityFilterConfig
import com.zenvaria.tv.data.model.CatalogPlacement
import com.zenvaria.tv.data.repository.AuthRepository
import com.zenvaria.tv.data.repository.AuthState
import com.zenvaria.tv.data.repository.CW_HIDDEN_KEY
import com.zenvaria.tv.data.repository.CW_PLACEMENT_KEY
import com.zenvaria.tv.data.repository.CW_SORT_ORDER_KEY
import com.zenvaria.tv.data.repository.CloudSyncRepository
import com.zenvaria.tv.data.repository.EPISEERR_URL_KEY
import com.zenvaria.tv.data.repository.HomeServerRepository
import com.zenvaria.tv.data.repository.IptvRepository
import com.zenvaria.tv.data.repository.MediaRepository
import com.zenvaria.tv.data.repository.StreamRepository
import com.zenvaria.tv.data.repository.CatalogRepository
import com.zenvaria.tv.data.model.Addon
import com.zenvaria.tv.data.model.CatalogConfig
import com.zenvaria.tv.data.model.CatalogSourceType
import com.zenvaria.tv.data.repository.LAN_SYNC_LAST_MODIFIED_KEY
import com.zenvaria.tv.data.repository.LAN_SYNC_MASTER_KEY
import com.zenvaria.tv.data.repository.LAUNCHER_MODE_KEY
import com.zenvaria.tv.data.repository.PINNED_APPS_KEY
import com.zenvaria.tv.data.repository.SYNC_SERVER_URL_KEY
import com.zenvaria.tv.data.repository.TraktRepository
import com.zenvaria.tv.data.repository.WATCHLIST_API_ENABLED_KEY
import com.zenvaria.tv.data.repository.WATCHLIST_HIDDEN_KEY
import com.zenvaria.tv.data.repository.WATCHLIST_PLACEMENT_KEY
import com.zenvaria.tv.data.repository.WATCHLIST_SORT_ORDER_KEY
import com.zenvaria.tv.data.repository.FRIGATE_URL_KEY
import com.zenvaria.tv.data.repository.ProfileManager
import com.zenvaria.tv.data.repository.ProfileRepository
import com.zenvaria.tv.data.repository.USER_TMDB_API_KEY
import com.zenvaria.tv.data.repository.USER_TRAKT_CLIENT_ID
import com.zenvaria.tv.data.repository.USER_TRAKT_CLIENT_SECRET
import com.zenvaria.tv.data.repository.WEBHOOK_COMPLETION_PERCENT_KEY
import com.zenvaria.tv.data.repository.WEBHOOK_ENABLED_KEY
import com.zenvaria.tv.data.repository.WEBHOOK_INTERVAL_KEY
import com.zenvaria.tv.data.repository.WEBHOOK_URLS_KEY
import com.zenvaria.tv.data.repository.WEBHOOK_URL_KEY
import com.zenvaria.tv.data.repository.WebhookUrlConfig
import com.zenvaria.tv.data.repository.watchlistApiPortKey
import com.zenvaria.tv.data.repository.customUserAgentKey
import com.zenvaria.tv.data.repository.dnsProviderKey
import com.zenvaria.tv.data.repository.parseWebhookUrlConfigs
import com.zenvaria.tv.data.repository.qualityFiltersKey
import com.zenvaria.tv.network.OkHttpProvider
import com.zenvaria.tv.ui.components.ToastType
import com.zenvaria.tv.updater.ApkDownloader
import com.zenvaria.tv.updater.AppUpdate
import com.zenvaria.tv.updater.AppUpdateRepository
import com.zenvaria.tv.updater.UpdateStatus
import com.zenvaria.tv.updater.UpdateStatusManager
import com.zenvaria.tv.updater.VersionUtils
import com.zenvaria.tv.util.DEVICE_MODE_OVERRIDE_KEY
import com.zenvaria.tv.util.FOCUS_BORDER_COLOR_KEY
import com.zenvaria.tv.util.OLED_BLACK_BACKGROUND_KEY
import com.zenvaria.tv.util.THEME_KEY
import com.zenvaria.tv.util.settingsDataStore
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Settings: reads every section from the settings store into [uiState] and writes each change
 * back through the edit fragments of this package. Per-profile values use profile-scoped keys
 * (ProfileManager), so a profile change reloads the whole state.
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    @ApplicationContext internal val context: Context,
    private val profileManager: ProfileManager,
    profileRepository: ProfileRepository,
    private val authRepository: AuthRepository,
    internal val cloudSyncRepository: CloudSyncRepository,
    internal val traktRepository: TraktRepository,
    internal val homeServerRepository: HomeServerRepository,
    internal val iptvRepository: IptvRepository,
    private val streamRepository: StreamRepository,
    internal val catalogRepository: CatalogRepository,
    internal val mediaRepository: MediaRepository,
) : ViewModel() {
    /**
     * Many coroutines write this. Every change goes through update, which retries on conflict, so
     * two concurrent copies don't drop each other's fields.
     */
    internal val _uiState = MutableStateFlow(SettingsUiState())
    /**
     * The read-only view the screen collects.
     */
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()
    /**
     * One Gson instance for the view model; readQualityFilters uses it to parse the stored filter
     * list.
     */
    internal val gson = Gson()

    /** Profile id last seen by [ProfileChangesCollector]. */
    internal var observedProfileId: String? = null
    // The IPTV section's baseline, reset by ProfileChangesCollector on a profile change.
    internal var hasObservedIptvConfig: Boolean = false
    /**
     * Typed Any?, so any signature value the IPTV collector builds can be stored and compared; it
     * starts as null before any config has been seen.
     */
    internal var lastObservedIptvConfigSignature: Any? = null

    // Webhook settings share the keys of the local server and the cloud payload.
    internal val webhookEnabledKey: Preferences.Key<Boolean> = WEBHOOK_ENABLED_KEY
    /**
     * loadSettings reads this with a false default when nothing is stored.
     */
    internal val watchlistApiEnabledKey: Preferences.Key<Boolean> = WATCHLIST_API_ENABLED_KEY
    /**
     * Stored as a String. loadSettings parses it with toIntOrNull, so a missing or non-numeric
     * value falls back to 30.
     */
    internal val webhookIntervalKey: Preferences.Key<String> = WEBHOOK_INTERVAL_KEY

    /**
     * The full reload in progress; loadSettings cancels it before starting another.
     */
    private var loadJob: Job? = null

    init {
        // Reads the store once at creation. Later reloads come from edits and from the profile
        // collector below.
        loadSettings()
        // Collected in viewModelScope, so it stops when the view model is cleared.
        viewModelScope.launch { profileRepository.activeProfileId.collect(ProfileChangesCollector(this@SettingsViewModel)) }
    }

    // Per-profile keys.
    internal fun autoPlayNextKey() = profileManager.profileBooleanKey("auto_play_next")
    /**
     * Each key function asks ProfileManager again on every call, so the key matches the profile
     * active at that call. A key kept in a field would keep pointing at the old profile after a
     * switch.
     */
    internal fun autoPlaySingleSourceKey() = profileManager.profileBooleanKey("auto_play_single_source")
    internal fun autoPlayMinQualityKey() = profileManager.profileStringKey("auto_play_min_quality")
    internal fun frameRateMatchingModeKey() = profileManager.profileStringKey("frame_rate_matching_mode")
    /**
     * Stored as a string although volumeBoostDb is an Int. loadSettings parses it back, and an
     * unparsable value reads as 0.
     */
    internal fun volumeBoostDbKey() = profileManager.profileStringKey("volume_boost_db")
    internal fun showLoadingStatsKey() = profileManager.profileBooleanKey("show_loading_stats")
    internal fun defaultAudioLanguageKey() = profileManager.profileStringKey("default_audio_language")
    internal fun defaultSubtitleKey() = profileManager.profileStringKey("default_subtitle")
    internal fun secondarySubtitleKey() = profileManager.profileStringKey("secondary_subtitle")
    /**
     * loadSettings does not read this key into SettingsUiState.
     */
    internal fun subtitleSettingsUpdatedAtKey() = profileManager.profileStringKey("subtitle_settings_updated_at")
    internal fun filterSubtitlesByLanguageKey() = profileManager.profileBooleanKey("filter_subtitles_by_language")
    internal fun subtitleStyleKey() = profileManager.profileStringKey("subtitle_style")
    internal fun subtitleSizeKey() = profileManager.profileStringKey("subtitle_size")
    internal fun subtitleColorKey() = profileManager.profileStringKey("subtitle_color")
    internal fun subtitleOffsetKey() = profileManager.profileStringKey("subtitle_offset")
    /**
     * Card layout and clock format are per profile, unlike the theme and focus colour, which are
     * read from shared keys.
     */
    internal fun cardLayoutModeKey() = profileManager.profileStringKey("card_layout_mode")
    internal fun clockFormatKey() = profileManager.profileStringKey("clock_format")
    internal fun spoilerBlurKey() = profileManager.profileBooleanKey("spoiler_blur")
    internal fun showBudgetKey() = profileManager.profileBooleanKey("show_budget")
    internal fun includeSpecialsKey() = profileManager.profileBooleanKey("include_specials")
    internal fun trailerAutoPlayKey() = profileManager.profileBooleanKey("trailer_autoplay")
    internal fun trailerSoundEnabledKey() = profileManager.profileBooleanKey("trailer_sound_enabled")
    /**
     * Stored as a string like the volume boost, so an unparsable value reads back as the 3-second
     * default.
     */
    internal fun trailerDelayKey() = profileManager.profileStringKey("trailer_delay")
    /**
     * Per profile, unlike THEME_KEY and DEVICE_MODE_OVERRIDE_KEY, which loadSettings reads as
     * plain keys shared by all profiles.
     */
    internal fun contentLanguageKey() = profileManager.profileStringKey("content_language")

    /** Reads every section from the store (again); also run on each profile change. */
    fun loadSettings() {
        // Drops a load still in progress, so a burst of edits, each of which calls loadSettings,
        // does not leave one read running per edit.
        loadJob?.cancel()
        // The seeding edit and the read below both run on IO.
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            // Its result is unused here; the call comes before any profile key is built below.
            profileManager.getProfileId()
            val store = context.settingsDataStore
            // Autoplay is on until the profile stores a choice.
            store.edit { prefs ->
                if (prefs[autoPlayNextKey()] == null) loadAutoPlayNextDefault(prefs)
                // Each default is written only when its key is absent, so a stored false is never
                // overwritten.
                if (prefs[autoPlaySingleSourceKey()] == null) loadAutoPlaySingleSourceDefault(prefs)
            }
            // Read after the seeding edit has finished, so the values written there are included.
            val prefs = store.data.first()
            // A fresh default state supplies the fallback for every missing key, so the default
            // values live only in SettingsUiState.
            val defaults = SettingsUiState()
            val dnsProvider = prefs[dnsProviderKey] ?: defaults.dnsProvider
            // Applies the stored DNS choice to the shared HTTP client on every load, not only on a
            // change, so a profile switch or a restart applies it again.
            OkHttpProvider.dnsProvider = OkHttpProvider.parseDnsProvider(dnsProvider)
            // Webhooks: the list, or else the single URL the local server stores.
            val webhookUrls = parseWebhookUrlConfigs(prefs[WEBHOOK_URLS_KEY]).ifEmpty {
                // Used only when the list is empty or unparsable. A single stored URL with spaces
                // around it gives one config with the trimmed URL; a blank one gives an empty
                // list.
                prefs[WEBHOOK_URL_KEY]?.takeIf { it.isNotBlank() }?.let { listOf(WebhookUrlConfig(it.trim())) }.orEmpty()
            }
            // One copy sets every field this load owns. Fields filled by the collectors (account,
            // servers, IPTV, addons, catalogs, rows) are carried over from the prior state.
            _uiState.update { it.copy(
                tmdbApiKey = prefs[USER_TMDB_API_KEY].orEmpty(),
                traktClientId = prefs[USER_TRAKT_CLIENT_ID].orEmpty(),
                traktClientSecret = prefs[USER_TRAKT_CLIENT_SECRET].orEmpty(),
                frigateUrl = prefs[FRIGATE_URL_KEY].orEmpty(),
                episeerrUrl = prefs[EPISEERR_URL_KEY].orEmpty(),
                autoPlayNext = prefs[autoPlayNextKey()] ?: defaults.autoPlayNext,
                autoPlaySingleSource = prefs[autoPlaySingleSourceKey()] ?: defaults.autoPlaySingleSource,
                autoPlayMinQuality = prefs[autoPlayMinQualityKey()] ?: defaults.autoPlayMinQuality,
                frameRateMatchingMode = prefs[frameRateMatchingModeKey()] ?: defaults.frameRateMatchingMode,
                volumeBoostDb = prefs[volumeBoostDbKey()]?.toIntOrNull() ?: defaults.volumeBoostDb,
                showLoadingStats = prefs[showLoadingStatsKey()] ?: defaults.showLoadingStats,
                customUserAgent = prefs[customUserAgentKey].orEmpty(),
                defaultAudioLanguage = prefs[defaultAudioLanguageKey()] ?: defaults.defaultAudioLanguage,
                qualityFilters = readQualityFilters(prefs[qualityFiltersKey]),
                defaultSubtitle = prefs[defaultSubtitleKey()] ?: defaults.defaultSubtitle,
                secondarySubtitle = prefs[secondarySubtitleKey()] ?: defaults.secondarySubtitle,
                filterSubtitlesByLanguage = prefs[filterSubtitlesByLanguageKey()] ?: defaults.filterSubtitlesByLanguage,
                subtitleStyle = prefs[subtitleStyleKey()] ?: defaults.subtitleStyle,
                subtitleSize = prefs[subtitleSizeKey()] ?: defaults.subtitleSize,
                subtitleColor = prefs[subtitleColorKey()] ?: defaults.subtitleColor,
                subtitleOffset = prefs[subtitleOffsetKey()] ?: defaults.subtitleOffset,
                theme = prefs[THEME_KEY] ?: defaults.theme,
                focusBorderColor = prefs[FOCUS_BORDER_COLOR_KEY].orEmpty(),
                oledBlackBackground = prefs[OLED_BLACK_BACKGROUND_KEY] ?: defaults.oledBlackBackground,
                cardLayoutMode = prefs[cardLayoutModeKey()] ?: defaults.cardLayoutMode,
                clockFormat = prefs[clockFormatKey()] ?: defaults.clockFormat,
                deviceModeOverride = prefs[DEVICE_MODE_OVERRIDE_KEY].orEmpty(),
                spoilerBlur = prefs[spoilerBlurKey()] ?: defaults.spoilerBlur,
                showBudget = prefs[showBudgetKey()] ?: defaults.showBudget,
                includeSpecials = prefs[includeSpecialsKey()] ?: defaults.includeSpecials,
                trailerAutoPlay = prefs[trailerAutoPlayKey()] ?: defaults.trailerAutoPlay,
                trailerSoundEnabled = prefs[trailerSoundEnabledKey()] ?: defaults.trailerSoundEnabled,
                trailerDelay = prefs[trailerDelayKey()]?.toIntOrNull() ?: defaults.trailerDelay,
                contentLanguage = prefs[contentLanguageKey()] ?: defaults.contentLanguage,
                dnsProvider = dnsProvider,
                webhookUrls = webhookUrls,
                webhookEnabled = prefs[webhookEnabledKey] ?: defaults.webhookEnabled,
                webhookInterval = prefs[webhookIntervalKey]?.toIntOrNull() ?: defaults.webhookInterval,
                webhookCompletionPercent = prefs[WEBHOOK_COMPLETION_PERCENT_KEY]?.toIntOrNull()
                    ?: defaults.webhookCompletionPercent,
                watchlistApiEnabled = prefs[watchlistApiEnabledKey] ?: defaults.watchlistApiEnabled,
                watchlistApiPort = prefs[watchlistApiPortKey]?.toIntOrNull() ?: defaults.watchlistApiPort,
                appVersion = appVersionName(),
            ) }
        }
    }

    /**
     * Blank or unparsable JSON gives an empty list instead of an error, so a damaged value only
     * empties the filters shown.
     */
    private fun readQualityFilters(json: String?): List<QualityFilterConfig> =
        json?.takeIf { it.isNotBlank() }
            ?.let { runCatching { gson.fromJson<List<QualityFilterConfig>>(it, SettingsViewModelQualityFiltersTypeToken.type) }.getOrNull() }
            .orEmpty()

    /**
     * Gives an empty string when the package info can't be read or has no version name.
     */
    private fun appVersionName(): String =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull().orEmpty()

    /**
     * Runs one edit of the store, then reads the sections back. Store work runs on IO: DataStore
     * runs an edit's transform in the caller's context.
     */
    private fun edit(transform: suspend (MutablePreferences) -> Unit) {
        // Each edit runs in its own coroutine. DataStore applies edits one at a time, and each
        // edit is followed by a full reload.
        viewModelScope.launch(Dispatchers.IO) {
            context.settingsDataStore.edit { transform(it) }
            // Reloading after each write keeps uiState in line with the store, including the
            // trimming and clamping the setters apply on the way in.
            loadSettings()
        }
    }

    private fun showToast(message: String, type: ToastType) {
        // Sets the general toast. clearToast removes it together with the home-server toast.
        _uiState.update { prior -> prior.copy(toastMessage = message, toastType = type) }
    }

    fun clearToast() {
        // Both toasts are cleared together, so one dismiss hides whichever one is showing.
        _uiState.update { prior -> prior.copy(toastMessage = null, plexHomeServerToast = null) }
    }

    // Keys and service URLs
    fun updateTmdbApiKey(key: String) = edit { saveTmdbApiKeyEdit(it, key) }
    fun updateTraktClientId(id: String) = edit { saveTraktClientIdEdit(it, id) }
    fun updateTraktClientSecret(secret: String) = edit { saveTraktClientSecretEdit(it, secret) }
    fun updateFrigateUrl(url: String) = edit { saveFrigateUrlEdit(it, url) }
    /**
     * Trimmed before storing. An all-space URL is stored as an empty string, which loadSettings
     * reads back as an empty URL.
     */
    fun updateEpiseerrUrl(url: String) = edit { it[EPISEERR_URL_KEY] = url.trim() }

    // Playback
    fun updateAutoPlayNext(enabled: Boolean) = edit { setAutoPlayNext(it, enabled) }
    fun updateAutoPlaySingleSource(enabled: Boolean) = edit { setAutoPlaySingleSource(it, enabled) }
    /**
     * Quality, frame-rate mode, user agent and card layout are trimmed before storing.
     */
    fun updateAutoPlayMinQuality(quality: String) = edit { setAutoPlayMinQuality(it, quality.trim()) }
    fun updateFrameRateMatchingMode(mode: String) = edit { applyFrameRateMatchingMode(it, mode.trim()) }
    /**
     * Clamped to 0..20 dB before the write: 35 is stored as 20, and -3 as 0.
     */
    fun updateVolumeBoostDb(db: Int) = edit { it.setVolumeBoostDb(this, db.coerceIn(0, MAX_VOLUME_BOOST_DB)) }
    /**
     * The edit object is passed in place of a lambda; edit runs it as the transform on the
     * preferences.
     */
    fun updateShowLoadingStats(enabled: Boolean) = edit(ShowLoadingStatsEdit(this, enabled))
    fun updateCustomUserAgent(agent: String) = edit { setCustomUserAgent(it, agent.trim()) }
    /**
     * Passed untrimmed, unlike the quality and frame-rate values above.
     */
    fun updateDefaultAudioLanguage(language: String) = edit { applyDefaultAudioLanguage(it, language) }

    // Subtitles
    fun updateDefaultSubtitle(language: String) =
        edit { applyDefaultSubtitle(it, language, System.currentTimeMillis()) }
    fun updateSecondarySubtitle(language: String) = edit(SecondarySubtitleEdit(this, language))
    fun updateFilterSubtitlesByLanguage(enabled: Boolean) = edit { applyFilterSubtitlesByLanguage(it, enabled) }
    fun updateSubtitleStyle(style: String) = edit { it.setSubtitleStyle(this, style) }
    fun updateSubtitleSize(size: String) = edit { it.setSubtitleSize(this, size) }
    fun updateSubtitleColor(color: String) = edit { it.setSubtitleColor(this, color) }
    fun updateSubtitleOffset(offset: String) = edit { it.setSubtitleOffset(this, offset) }

    // Appearance
    fun updateTheme(theme: String) = edit { it.setTheme(theme) }
    /**
     * Theme and focus colour are read back from plain keys (THEME_KEY, FOCUS_BORDER_COLOR_KEY), so
     * one choice holds for all profiles.
     */
    fun updateFocusBorderColor(color: String) = edit { it.setFocusBorderColor(color) }
    fun updateOledBlackBackground(enabled: Boolean) = edit(SetOledBlackBackgroundEdit(enabled))
    fun updateCardLayoutMode(mode: String) = edit { setCardLayoutMode(it, mode.trim()) }
    fun updateClockFormat(format: String) = edit { it.setClockFormat(this, format) }
    /**
     * The device mode override is also read from a shared key, with an empty string when unset.
     */
    fun updateDeviceModeOverride(mode: String) = edit { applyDeviceModeOverride(it, mode) }
    fun updateSpoilerBlur(enabled: Boolean) = edit(SpoilerBlurEdit(this, enabled))
    fun updateShowBudget(enabled: Boolean) = edit(ShowBudgetEdit(this, enabled))
    fun updateIncludeSpecials(enabled: Boolean) = edit { applyIncludeSpecials(it, enabled) }
    fun updateTrailerAutoPlay(enabled: Boolean) = edit(TrailerAutoPlayEdit(this, enabled))
    fun updateTrailerSoundEnabled(enabled: Boolean) = edit(SetTrailerSoundEnabledEdit(this, enabled))
    /**
     * Clamped to 0..30 seconds: 45 is stored as 30.
     */
    fun updateTrailerDelay(seconds: Int) = edit { it.setTrailerDelay(this, seconds.coerceIn(0, MAX_TRAILER_DELAY_SECONDS)) }

    // Language: the content language is also the app language.
    fun updateContentLanguage(language: String) = edit { setContentLanguage(it, language) }

    // DNS: stored, then images load through the shared client, which resolves the image host with it.
    fun updateDnsProvider(value: String) {
        // Does not use edit, because an image-loader rebuild and a lookup test have to fit between
        // the write and the reload.
        viewModelScope.launch(Dispatchers.IO) {
            context.settingsDataStore.edit { applyDnsProvider(it, value) }
            // Rebuilt only after the write has finished, so the new loader is created once the new
            // choice is stored.
            coil.Coil.setImageLoader(createImageLoader())
            // The lookup's Result becomes dnsStatus, with the address count on success or the
            // error message (or the exception's class name) on failure.
            val result = lookupImageHost(value)
            _uiState.update { prior -> prior.copy(
                dnsStatus = result.fold(
                    onSuccess = { "Resolved image.tmdb.org (${it.size} addresses)" },
                    onFailure = { "Lookup failed: ${it.message ?: it.javaClass.simpleName}" },
                ),
            ) }
            // The reload also applies the provider to the shared HTTP client.
            loadSettings()
        }
    }

    // Quality filters: a filter's regex must compile.
    fun saveQualityFilter(id: String?, deviceName: String, regexPattern: String): Boolean {
        // The pattern is trimmed before it is checked, and the trimmed form is the one stored.
        val pattern = regexPattern.trim()
        // Both blank patterns and patterns Regex can't compile are refused. For example, "(abc"
        // fails to compile, shows the error toast and returns false.
        if (pattern.isBlank() || runCatching { Regex(pattern) }.isFailure) {
            showToast("Invalid regex pattern", ToastType.ERROR)
            return false
        }
        // Works from the filters currently held in uiState.
        val current = _uiState.value.qualityFilters
        // A null id means a new filter with a random UUID. The device name is trimmed.
        val filter = QualityFilterConfig(id ?: UUID.randomUUID().toString(), deviceName.trim(), pattern)
        val updated = if (current.any { it.id == filter.id }) {
            // Editing an existing id keeps that filter's enabled flag, so a disabled filter stays
            // disabled after its pattern changes.
            current.map { if (it.id == filter.id) filter.copy(enabled = it.enabled) else it }
        } else {
            // A new filter is appended at the end of the list.
            current + filter
        }
        edit { saveQualityFiltersEdit(it, updated) }
        // Returns true once the write has been launched, before it is stored.
        return true
    }

    /**
     * Flips only the filter with the matching id; an unknown id writes the list back unchanged.
     */
    fun toggleQualityFilter(id: String) =
        edit { saveQualityFiltersEdit(it, _uiState.value.qualityFilters.map { f -> if (f.id == id) f.copy(enabled = !f.enabled) else f }) }

    /**
     * Removes every filter with that id; an unknown id leaves the list as it was.
     */
    fun deleteQualityFilter(id: String) =
        edit { saveQualityFiltersEdit(it, _uiState.value.qualityFilters.filterNot { f -> f.id == id }) }

    // Webhooks: an empty URL is refused.
    fun addWebhookUrl(url: String, events: Set<String>): Boolean {
        // The URL is trimmed before both the blank check and the duplicate check.
        val trimmed = url.trim()
        if (trimmed.isBlank()) {
            showToast("Webhook URL cannot be empty", ToastType.ERROR)
            return false
        }
        // Re-adding a known URL drops the old entry and appends the new one, so its event set is
        // replaced and it moves to the end.
        val updated = _uiState.value.webhookUrls.filterNot { it.url == trimmed } + WebhookUrlConfig(trimmed, events)
        // saveWebhookUrls runs in its own IO coroutine; the return below does not wait for it.
        viewModelScope.launch(Dispatchers.IO) { saveWebhookUrls(updated) }
        return true
    }

    fun removeWebhookUrl(url: String) {
        // Matches the URL exactly, without trimming it.
        viewModelScope.launch(Dispatchers.IO) { saveWebhookUrls(_uiState.value.webhookUrls.filterNot { it.url == url }) }
    }

    fun updateWebhookEnabled(enabled: Boolean) = edit(SetWebhookEnabledEdit(this, enabled))
    /**
     * Clamped to 5..600 seconds: 2 is stored as 5, and 900 as 600.
     */
    fun updateWebhookInterval(seconds: Int) = edit { it.setWebhookInterval(this, seconds.coerceIn(5, 600)) }
    /**
     * Clamped to 1..100: 0 is stored as 1.
     */
    fun updateWebhookCompletionPercent(percent: Int) =
        edit { saveWebhookCompletionPercentEdit(it, percent.coerceIn(1, 100)) }

    // The on-device web server (player state, remote settings, watchlist API): on/off and its port.
    fun setWatchlistApiEnabled(enabled: Boolean) = edit(SetWatchlistApiEnabledEdit(this, enabled))
    /**
     * Clamped to 1024..65535, so 80 is stored as 1024.
     */
    fun saveWatchlistApiPort(port: Int) = edit { saveWatchlistApiPortEdit(it, port.coerceIn(1024, 65535)) }

    // --- Service sections: cloud account and sync, Trakt login, home server, sync server, LAN,
    // launcher and apps, continue-watching and watchlist rows ---

    enum class CloudRestoreResult { RESTORED, NO_BACKUP, NOT_SIGNED_IN, FAILED }

    /** The user id whose cloud state was last restored here (AuthStateCollector). */
    internal var lastCloudSyncedUserId: String? = null
    /**
     * Set by startCloudAuthForProfileSwitch. After a pairing that restores a new user,
     * startCloudPairing turns it into pendingProfileSwitch and clears it.
     */
    internal var pendingProfileSwitchAfterCloudLogin: Boolean = false
    /**
     * The store collector below reads the watchlist placement through this key.
     */
    internal val watchlistPlacementKey: Preferences.Key<String> = WATCHLIST_PLACEMENT_KEY
    // The server URL and name of the Plex pairing in progress.
    internal var plexHomeServerUrl: String? = null
    /**
     * Both are set when a pairing starts and cleared when it is cancelled.
     */
    internal var plexHomeServerDisplayName: String? = null
    /**
     * Each long flow keeps its job, so a restart or a cancel can stop the earlier run.
     */
    private var cloudPairJob: Job? = null
    private var cloudPushJob: Job? = null
    private var traktAuthJob: Job? = null
    private var plexPairJob: Job? = null

    init {
        // These collectors run for the life of the view model and fill the account, Trakt and
        // home-server sections, which loadSettings does not set.
        viewModelScope.launch { authRepository.authState.collect(AuthStateCollector(this@SettingsViewModel)) }
        // The connected flag is copied straight into the state.
        viewModelScope.launch { traktRepository.isConnected.collect { _uiState.update { prior -> prior.copy(isTraktAuthenticated = it) } } }
        viewModelScope.launch { homeServerRepository.connections.collect(HomeServerCollector(this@SettingsViewModel)) }
        viewModelScope.launch {
            // Follows the store continuously, unlike loadSettings, so these fields change on any
            // write, whether it comes from here or from elsewhere. The pinned-apps value is
            // comma-separated: " a, ,b " gives [a, b].
            context.settingsDataStore.data.collect { prefs ->
                _uiState.update { it.copy(
                    syncServerUrl = prefs[SYNC_SERVER_URL_KEY].orEmpty(),
                    lanSyncMaster = prefs[LAN_SYNC_MASTER_KEY] ?: false,
                    lanSyncLastModified = prefs[LAN_SYNC_LAST_MODIFIED_KEY]?.toLongOrNull(),
                    launcherMode = prefs[LAUNCHER_MODE_KEY] ?: false,
                    pinnedApps = prefs[PINNED_APPS_KEY]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty(),
                    cwPlacement = prefs[CW_PLACEMENT_KEY] ?: CatalogPlacement.HOME.name,
                    cwHidden = prefs[CW_HIDDEN_KEY] ?: false,
                    cwSortOrder = prefs[CW_SORT_ORDER_KEY]?.toIntOrNull() ?: 0,
                    watchlistPlacement = prefs[watchlistPlacementKey] ?: CatalogPlacement.HOME.name,
                    watchlistHidden = prefs[WATCHLIST_HIDDEN_KEY] ?: false,
                    watchlistSortOrder = prefs[WATCHLIST_SORT_ORDER_KEY]?.toIntOrNull() ?: 0,
                ) }
            }
        }
    }

    /** Pulls the cloud state and applies it here; [injectRdApiKeyIfCurrentEmpty] has no key to fill in this build's payload. */
    internal suspend fun restoreCloudStateToLocalInternal(injectRdApiKeyIfCurrentEmpty: Boolean): CloudRestoreResult {
        // Any exception from the pull becomes FAILED; the return inside getOrElse leaves the whole
        // function.
        val result = runCatching { cloudSyncRepository.pullFromCloud() }.getOrElse { return CloudRestoreResult.FAILED }
        // Only a completed restore reloads the state; the other results leave it as it is.
        if (result == CloudSyncRepository.RestoreResult.RESTORED) loadSettings()
        // The when is an expression with no else branch, so it has to list every RestoreResult
        // value.
        return when (result) {
            CloudSyncRepository.RestoreResult.RESTORED -> CloudRestoreResult.RESTORED
            CloudSyncRepository.RestoreResult.NO_BACKUP -> CloudRestoreResult.NO_BACKUP
            CloudSyncRepository.RestoreResult.NOT_SIGNED_IN -> CloudRestoreResult.NOT_SIGNED_IN
        }
    }

    /**
     * Pushes the local state to the cloud: [force] pushes even with no account or sync server
     * known here; otherwise pushes wait 1.5 s and a newer one replaces a waiting one, unless
     * [immediate].
     */
    internal fun syncLocalStateToCloud(force: Boolean, immediate: Boolean = false) {
        val state = _uiState.value
        // Without force, nothing is pushed when the user is neither signed in nor has a sync
        // server URL set.
        if (!force && !state.isLoggedIn && state.syncServerUrl.isBlank()) return
        // A new push cancels one that is still waiting, so a run of quick changes ends in a single
        // push 1.5 s after the last change.
        cloudPushJob?.cancel()
        cloudPushJob = viewModelScope.launch {
            // A waiting push is cancelled during this delay. With immediate set, the push goes at
            // once.
            if (!immediate) delay(1_500)
            cloudSyncRepository.pushToCloud()
        }
    }

    /** The "SYNC" row: push, then pull back what the cloud holds. */
    fun forceCloudSyncNow() {
        // Ignored while a sync is already running, so repeated presses don't start parallel syncs.
        if (_uiState.value.isForceCloudSyncing) return
        _uiState.update { prior -> prior.copy(isForceCloudSyncing = true) }
        viewModelScope.launch {
            // A failed push skips the restore, and the sync counts as failed.
            val push = forceCloudSyncPush()
            val restore = if (push.isSuccess) forceCloudSyncRestore() else CloudRestoreResult.FAILED
            _uiState.update { prior -> prior.copy(isForceCloudSyncing = false) }
            // The message comes from the push error; when only the restore failed, it says
            // "restore failed".
            if (push.isFailure || restore == CloudRestoreResult.FAILED) {
                showToast("Cloud sync failed: ${push.exceptionOrNull()?.message ?: "restore failed"}", ToastType.ERROR)
            } else {
                showToast("Cloud sync complete", ToastType.SUCCESS)
            }
        }
    }

    /**
     * Device pairing: shows the cloud's code, polled every interval until it is approved (the
     * account is then signed in here and its cloud state restored) or expires.
     */
    fun startCloudPairing() {
        // A restart cancels a pairing that is already polling.
        cloudPairJob?.cancel()
        // The old code and error are cleared before a new code is requested.
        _uiState.update { prior -> prior.copy(isCloudPairing = true, cloudPairCode = null, cloudAuthError = null) }
        cloudPairJob = viewModelScope.launch {
            // A failed request ends pairing and shows its message both inline and as a toast.
            val code = runCatching { authRepository.startDevicePairing() }.getOrElse {
                _uiState.update { prior -> prior.copy(isCloudPairing = false, cloudAuthError = it.message) }
                showToast(it.message ?: "Pairing failed", ToastType.ERROR)
                return@launch
            }
            _uiState.update { prior -> prior.copy(cloudPairCode = code) }
            // expiresIn and interval are in seconds. For example, a 600 s code with a 5 s interval
            // is polled at most about 120 times.
            val deadline = System.currentTimeMillis() + code.expiresIn * 1000L
            var paired = false
            while (!paired && System.currentTimeMillis() < deadline) {
                // At least one second passes between polls, so an interval of 0 does not make the
                // loop spin.
                delay(code.interval.coerceAtLeast(1) * 1000L)
                // A poll that throws counts as not yet paired, and polling goes on until the
                // deadline.
                paired = runCatching { authRepository.pollDevicePairing(code.deviceCode) }.getOrElse { false }
            }
            // The code is hidden whether pairing succeeded or expired.
            _uiState.update { prior -> prior.copy(isCloudPairing = false, cloudPairCode = null) }
            if (!paired) {
                showToast("Pairing code expired", ToastType.ERROR)
                return@launch
            }
            // The restore of a newly signed-in account runs once, here or in AuthStateCollector.
            val userId = (authRepository.authState.value as? AuthState.Authenticated)?.userId
            // The user id is recorded before the restore, so the same account is not restored a
            // second time.
            if (userId != null && lastCloudSyncedUserId != userId) {
                lastCloudSyncedUserId = userId
                // When the cloud holds no backup, the local state is pushed at once with force, so
                // the new account starts with it.
                if (CloudPairingRestore(this@SettingsViewModel)(this) == CloudRestoreResult.NO_BACKUP) syncLocalStateToCloud(true, true)
                // A waiting profile-switch request is turned into pendingProfileSwitch exactly
                // once.
                if (pendingProfileSwitchAfterCloudLogin) {
                    pendingProfileSwitchAfterCloudLogin = false
                    _uiState.update { prior -> prior.copy(pendingProfileSwitch = true) }
                }
            }
            // Shown after every approved pairing, even when the restore step above was skipped for
            // a user already synced.
            showToast("Signed in", ToastType.SUCCESS)
        }
    }

    /** Opened from profile management (autoCloudAuth): pairing, then the profile switch once restored. */
    fun startCloudAuthForProfileSwitch() {
        // The flag is set before pairing starts, so it is already in place when pairing completes.
        pendingProfileSwitchAfterCloudLogin = true
        startCloudPairing()
    }

    fun consumePendingProfileSwitch() {
        // The screen calls this after acting on the switch, so the switch fires only once.
        _uiState.update { prior -> prior.copy(pendingProfileSwitch = false) }
    }

    fun cancelCloudPairing() {
        // Stops polling and hides the code; nothing here changes the account.
        cloudPairJob?.cancel()
        _uiState.update { prior -> prior.copy(isCloudPairing = false, cloudPairCode = null) }
    }

    /** The e-mail/password modal: sign in, or create the account; a refusal shows the server's message. */
    fun signInToCloud(email: String, password: String, createAccount: Boolean) {
        // Checked before trimming. An e-mail made only of spaces is refused here; otherwise
        // surrounding spaces are trimmed below.
        if (email.isBlank() || password.isBlank()) {
            _uiState.update { prior -> prior.copy(cloudAuthError = "Enter your e-mail and password") }
            return
        }
        // Marks the request as in progress and clears any earlier error.
        _uiState.update { prior -> prior.copy(isCloudAuthWorking = true, cloudAuthError = null) }
        viewModelScope.launch {
            // The e-mail is trimmed, and the password is sent exactly as typed.
            val result = if (createAccount) authRepository.signUp(email.trim(), password) else authRepository.signIn(email.trim(), password)
            // Ends the working state and shows any error; isLoggedIn is not set here.
            _uiState.update { prior -> prior.copy(
                isCloudAuthWorking = false,
                cloudAuthError = result.exceptionOrNull()?.let { it.message ?: "Sign-in failed" },
            ) }
        }
    }

    fun clearCloudAuthError() {
        _uiState.update { prior -> prior.copy(cloudAuthError = null) }
    }

    fun signOutOfCloud() {
        // Nothing here updates uiState directly.
        viewModelScope.launch { authRepository.signOut() }
    }

    /** Trakt device login: shows the code, polls every interval until connected or the code expires. */
    fun startTraktAuth() {
        // A restart cancels any earlier polling.
        traktAuthJob?.cancel()
        traktAuthJob = viewModelScope.launch {
            // If no device code comes back, a toast is shown and no polling starts.
            val code = runCatching { fetchTraktDeviceCode() }.getOrElse {
                showToast("Trakt: ${it.message ?: "no device code"}", ToastType.ERROR)
                return@launch
            }
            _uiState.update { prior -> prior.copy(traktUserCode = code.userCode, traktVerificationUrl = code.verificationUrl) }
            val deadline = System.currentTimeMillis() + code.expiresIn * 1000L
            var connected = false
            var failure: String? = null
            // Stops when connected, on the first poll that throws, or at the deadline. A poll that
            // returns false just waits for the next interval.
            while (!connected && failure == null && System.currentTimeMillis() < deadline) {
                delay(code.interval.coerceAtLeast(1) * 1000L)
                runCatching { traktRepository.pollForToken(code.deviceCode) }
                    .onSuccess { connected = it }.onFailure { failure = it.message ?: "Trakt login failed" }
            }
            // The code is hidden in every outcome before the toast is shown.
            _uiState.update { prior -> prior.copy(traktUserCode = null, traktVerificationUrl = null) }
            when {
                connected -> showToast("Trakt connected", ToastType.SUCCESS)
                else -> showToast(failure ?: "Trakt code expired", ToastType.ERROR)
            }
        }
    }

    fun cancelTraktAuth() {
        traktAuthJob?.cancel()
        _uiState.update { prior -> prior.copy(traktUserCode = null, traktVerificationUrl = null) }
    }

    fun disconnectTrakt() {
        viewModelScope.launch {
            // The toast is shown only after disconnect has returned.
            traktRepository.disconnect()
            showToast("Trakt disconnected", ToastType.INFO)
        }
    }

    /** Plex pairing: a PIN for the link page, polled until the account's server connects or it expires. */
    fun startPlexHomeServerPairing(serverUrl: String, name: String) {
        plexPairJob?.cancel()
        // The trimmed URL and name are kept on the view model for the pairing in progress. The UI
        // gets the URL, and any earlier error is cleared.
        plexHomeServerUrl = serverUrl.trim()
        plexHomeServerDisplayName = name.trim()
        _uiState.update { prior -> prior.copy(plexHomeServerError = null, plexHomeServerUrl = serverUrl.trim()) }
        plexPairJob = viewModelScope.launch {
            // A failed PIN request shows its message and stops, without showing the PIN dialog.
            val session = homeServerRepository.requestPlexPin().getOrElse {
                _uiState.update { prior -> prior.copy(plexHomeServerError = it.message, plexHomeServerToast = it.message ?: "PIN request failed", plexHomeServerToastType = ToastType.ERROR) }
                return@launch
            }
            // The PIN and the link page are shown before polling starts.
            _uiState.update { prior -> prior.copy(showPlexHomeServerPin = true, plexHomeServerPinCode = session.code, plexHomeServerLinkUrl = session.linkUrl) }
            // Called inside this job, so cancelPlexHomeServerPairing stops it too.
            pollPlexHomeServer(session, serverUrl.trim())
        }
    }

    fun cancelPlexHomeServerPairing() {
        plexPairJob?.cancel()
        // Cancelling clears the kept URL and name and hides both the PIN and the connecting state.
        plexHomeServerUrl = null
        plexHomeServerDisplayName = null
        _uiState.update { prior -> prior.copy(showPlexHomeServerPin = false, isConnectingHomeServer = false, plexHomeServerUrl = null) }
    }

    /** The library sections of the paired servers, each a catalog row. */
    internal suspend fun syncHomeServerCatalogsFromConnections() {
        // The catalog store is synced with the sections before the state shows them.
        val sections = homeServerRepository.getCatalogCandidates()
        catalogRepository.syncHomeServerCatalogs(sections)
        _uiState.update { prior -> prior.copy(homeServerCatalogs = sections) }
    }

    fun clearPlexHomeServerToast() {
        _uiState.update { prior -> prior.copy(plexHomeServerToast = null) }
    }

    /** Stores the sync server's URL (blank removes it) and reports whether its status route answers. */
    fun updateSyncServerUrl(url: String) {
        // Surrounding spaces and all trailing slashes are removed, so an entry ending in "//" is
        // stored without them.
        val trimmed = url.trim().trimEnd('/')
        // A blank entry clears the status. Otherwise the status reads as checking until the check
        // returns.
        _uiState.update { prior -> prior.copy(syncServerStatus = if (trimmed.isEmpty()) null else "Checking…") }
        viewModelScope.launch(Dispatchers.IO) {
            // A blank entry removes the key instead of storing an empty value, and the store
            // collector then shows an empty URL.
            context.settingsDataStore.edit { if (trimmed.isEmpty()) it.remove(SYNC_SERVER_URL_KEY) else it[SYNC_SERVER_URL_KEY] = trimmed }
            // No reachability check is made for a removed URL.
            if (trimmed.isEmpty()) return@launch
            // A check that throws counts as offline.
            val online = runCatching { cloudSyncRepository.checkSyncServer(trimmed) }.getOrDefault(false)
            _uiState.update { prior -> prior.copy(syncServerStatus = if (online) "Sync server online" else "Sync server unreachable") }
        }
    }

    fun updateLanSyncMaster(enabled: Boolean) = edit { applyLanSyncMaster(it, enabled) }
    fun updateLauncherMode(enabled: Boolean) = edit(SetLauncherModeEdit(enabled))
    fun updatePinnedApps(packages: List<String>) {
        // The update runs within this IO coroutine.
        viewModelScope.launch(Dispatchers.IO) { PinnedAppsUpdate(packages, this@SettingsViewModel)(this) }
    }

    // Continue-watching and watchlist rows: placement, hidden, place among the rows.
    fun updateCwPlacement(placement: CatalogPlacement) = edit { setCwPlacement(it, placement) }
    fun updateCwHidden(hidden: Boolean) = edit { setCwHidden(it, hidden) }
    // A move steps from the stored place, so moves in quick succession each count.
    fun moveCwUp() = edit { moveCwUpSortOrder(it, ((it[CW_SORT_ORDER_KEY]?.toIntOrNull() ?: 0) - 1).coerceAtLeast(0)) }
    /**
     * Moving down adds 1 with no upper limit, while moving up stops at 0, so a move up from 0
     * stays at 0. A non-numeric stored value counts as 0.
     */
    fun moveCwDown() = edit { moveCwDownSortOrder(it, (it[CW_SORT_ORDER_KEY]?.toIntOrNull() ?: 0) + 1) }
    fun updateWatchlistPlacement(placement: CatalogPlacement) = edit { SetWatchlistPlacementEdit(this, placement)(it) }
    fun updateWatchlistHidden(hidden: Boolean) = edit { SetWatchlistHiddenEdit(hidden)(it) }
    /**
     * Uses the same step rule as the continue-watching row, read from the stored value so that
     * quick repeated moves each count.
     */
    fun moveWatchlistUp() = edit { MoveWatchlistUpEdit(((it[WATCHLIST_SORT_ORDER_KEY]?.toIntOrNull() ?: 0) - 1).coerceAtLeast(0))(it) }
    fun moveWatchlistDown() = edit { MoveWatchlistDownEdit((it[WATCHLIST_SORT_ORDER_KEY]?.toIntOrNull() ?: 0) + 1)(it) }

    /**
     * The upper bounds used by the volume and trailer-delay setters.
     */
    companion object {
        const val MAX_VOLUME_BOOST_DB = 20
        const val MAX_TRAILER_DELAY_SECONDS = 30
    }

    // ---- App updates: the manual check of the version row and the APK download ----
    @Inject lateinit var appUpdateRepository: AppUpdateRepository
    /**
     * Injected after construction as fields, so they are set only once the constructor and the
     * init blocks have run; only the update methods use them.
     */
    @Inject lateinit var updateStatusManager: UpdateStatusManager
    @Inject lateinit var apkDownloader: ApkDownloader
    /**
     * Set once by observeUpdaterState and never replaced.
     */
    private var updaterStateJob: kotlinx.coroutines.Job? = null

    /** Mirrors the update status Home and Settings share into this screen's state, from the first check on. */
    private fun observeUpdaterState() {
        // Starts the mirror on the first check or download, and only once.
        if (updaterStateJob == null) {
            updaterStateJob = viewModelScope.launch { updateStatusManager.status.collect(SettingsViewModelUpdaterStateCollector(this@SettingsViewModel)) }
        }
    }

    /** Checks the update feed; a newer tag is offered, else (with [showNoUpdateMessage]) a toast says so. */
    fun checkForAppUpdates(showNoUpdateMessage: Boolean, force: Boolean) {
        // Mirroring starts before the status changes, so the Checking status reaches this screen.
        observeUpdaterState()
        viewModelScope.launch {
            // The shared status is what other screens observe as well.
            updateStatusManager.updateStatus(UpdateStatus.Checking)
            appUpdateRepository.getLatestUpdate()
                .onSuccess { update ->
                    if (VersionUtils.isRemoteNewer(update.tag, appUpdateRepository.getInstalledVersionName())) {
                        updateStatusManager.updateStatus(UpdateStatus.UpdateAvailable(update))
                    } else {
                        updateStatusManager.reset()
                        // Checks made with showNoUpdateMessage false stay silent, both when there
                        // is no update and when the check fails.
                        if (showNoUpdateMessage) showToast("You already have the latest version", ToastType.INFO)
                    }
                }
                .onFailure { error ->
                    updateStatusManager.reset()
                    if (showNoUpdateMessage) showToast(error.message ?: "Failed to check for updates", ToastType.ERROR)
                }
        }
    }

    /** Downloads the offered APK to the cache; the status reports progress and ends ready to install or failed. */
    fun downloadAppUpdate(update: AppUpdate) {
        observeUpdaterState()
        viewModelScope.launch {
            // The APK is saved to updates/<tag>.apk in the cache directory, so downloading the
            // same tag again targets the same file.
            downloadAppUpdateResult(update, java.io.File(context.cacheDir, "updates/${update.tag}.apk"))
                .onSuccess { updateStatusManager.updateStatus(UpdateStatus.ReadyToInstall(it, update)) }
                .onFailure { updateStatusManager.updateStatus(UpdateStatus.Error(it.message ?: "Download failed")) }
        }
    }

    // ---- Live TV (IPTV and Stalker), addons and catalogs ----
    internal var lastObservedIptvM3u: String = ""
    /**
     * The last playlist and portal URL seen by the IPTV collector.
     */
    internal var lastObservedStalkerUrl: String = ""
    /**
     * The channel load in progress; refreshIptv cancels it first.
     */
    internal var iptvLoadJob: Job? = null

    // Collected on IO: the store runs an edit's transform in the caller's context, and the collectors edit it.
    init {
        // Each of these collectors runs for the life of the view model.
        viewModelScope.launch(Dispatchers.IO) { iptvRepository.observeConfig().collect(IptvConfigCollector(this@SettingsViewModel)) }
        // The addon collector receives this coroutine's scope as well as the view model.
        viewModelScope.launch(Dispatchers.IO) { streamRepository.installedAddons.collect(ObserveAddonsCollector(this, this@SettingsViewModel)) }
        viewModelScope.launch(Dispatchers.IO) { catalogRepository.catalogs.collect(CatalogsCollector(this@SettingsViewModel)) }
    }

    /** Loads the channels (and guide) of the saved playlists and portal into the counts, or the error. */
    internal fun refreshIptv(
        announceResult: Boolean = true,
        includeEpg: Boolean = true,
        forceReloadCache: Boolean = false,
        forceRefreshEpg: Boolean = false,
        forceReloadStalker: Boolean = false,
    ) {
        // A new refresh cancels the one already running.
        iptvLoadJob?.cancel()
        _uiState.update { prior -> prior.copy(iptvError = null, iptvStatusMessage = "Loading channels") }
        iptvLoadJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // Either forced reload (the playlist cache or the portal) forces a network load.
                val snapshot = iptvRepository.loadSnapshot(
                    forceNetwork = forceReloadCache || forceReloadStalker,
                    forceEpgRefresh = forceRefreshEpg,
                    includeProgrammes = includeEpg,
                    onProgress = { _uiState.update { prior -> prior.copy(iptvStatusMessage = it.message) } },
                )
                val message = "Loaded ${snapshot.channels.size} channels"
                // The programme count is the size of the now-and-next list, not of the whole
                // guide.
                _uiState.update { prior -> prior.copy(
                    iptvChannelCount = snapshot.channels.size,
                    iptvProgrammeCount = snapshot.nowNext.size,
                    iptvStatusMessage = message,
                ) }
                // Background refreshes, with announceResult false, update the counts without a
                // toast.
                if (announceResult) showToast(message, ToastType.SUCCESS)
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation is rethrown, so a newer refresh cancelling this one is not reported
                // as a load error.
                throw e
            } catch (e: Exception) {
                val error = e.message ?: "Failed to load channels"
                // A failure sets both counts to zero and shows the error in place of the status
                // message.
                _uiState.update { prior -> prior.copy(iptvChannelCount = 0, iptvProgrammeCount = 0, iptvError = error, iptvStatusMessage = null) }
                if (announceResult) showToast(error, ToastType.ERROR)
            }
        }
    }

    fun saveIptvConfig(m3uUrl: String, epgUrl: String) {
        // Runs outside edit, so no reload follows here.
        viewModelScope.launch(Dispatchers.IO) { saveIptvConfigAction(m3uUrl, epgUrl) }
    }

    fun saveStalkerConfig(portalUrl: String, macAddress: String) {
        // The portal settings are saved the same way, on IO.
        viewModelScope.launch(Dispatchers.IO) { saveStalkerConfigAction(portalUrl, macAddress) }
    }

    /** Installs the addon whose manifest the URL serves; a URL without one is refused with its reason. */
    fun installAddon(url: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // The toast uses the manifest's name, or the addon id when there is no manifest.
            streamRepository.addCustomAddon(url)
                .onSuccess { showToast("Installed ${it.manifest?.name ?: it.id}", ToastType.SUCCESS) }
                .onFailure { showToast("Addon not installed: ${it.message ?: "invalid URL"}", ToastType.ERROR) }
        }
    }

    fun removeAddon(addon: Addon) {
        // An addon with no URL is skipped without any message.
        val url = addon.url ?: return
        viewModelScope.launch(Dispatchers.IO) { streamRepository.removeCustomAddonsByUrl(listOf(url)) }
    }

    /** The catalogs shown as Home rows. */
    internal fun visibleCatalogs(catalogs: List<CatalogConfig>): List<CatalogConfig> = catalogs.filter { !it.isHidden }

    /** Shows or hides a catalog's Home row: preinstalled and home-server rows per profile, the others in the stored list. */
    fun setCatalogEnabled(catalog: CatalogConfig, enabled: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            // Reads the current catalogs from the repository instead of from uiState.
            val all = catalogRepository.getCatalogs()
            // Takes the ids of this kind already hidden, leaves out this catalog, and adds it back
            // only when it is being hidden. For example, with A and B hidden, hiding C gives [A,
            // B, C], and showing B gives [A].
            fun hiddenIds(of: (CatalogConfig) -> Boolean) =
                all.filter { of(it) && it.isHidden && it.id != catalog.id }.map { it.id } + listOfNotNull(catalog.id.takeIf { !enabled })
            // Preinstalled rows are hidden per active profile and home-server rows per current
            // profile id; any other catalog has its isHidden flag saved in the stored catalog
            // list.
            when {
                catalog.isPreinstalled ->
                    catalogRepository.setHiddenPreinstalledCatalogIdsForActiveProfile(hiddenIds { it.isPreinstalled })
                catalog.sourceType == CatalogSourceType.HOME_SERVER ->
                    catalogRepository.setHiddenHomeServerCatalogIds(profileManager.currentProfileId.value, hiddenIds { it.sourceType == CatalogSourceType.HOME_SERVER })
                else -> catalogRepository.saveCatalogs(all.map { if (it.id == catalog.id) it.copy(isHidden = !enabled) else it })
            }
        }
    }

    /** Switches a catalog's Home row between poster and landscape cards. */
    fun toggleCatalogRowLayout(catalog: CatalogConfig) {
        // Runs on IO; the catalog's toggleRowLayout performs the change.
        viewModelScope.launch(Dispatchers.IO) { catalog.toggleRowLayout(context) }
    }
}
