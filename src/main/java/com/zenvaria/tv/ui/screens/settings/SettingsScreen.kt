/*
 * Builds the settings screen, keeping every dialog flag in local state and reading everything else
 * from the view model's uiState. On a touch device it shows one scrolling list: the title, a
 * user-info item, then one category card per section. On a TV it shows a section rail on the left
 * and the chosen section's rows on the right, with Right and Left moving focus between the two.
 * The rows get callbacks that set this screen's dialog state, and each overlay appears when its
 * state is set. The overlays are drawn after the layout in one Box, so they sit above it.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.SwitchAccount
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material.icons.filled.Webhook
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.tv.material3.Text
import com.zenvaria.tv.R
import com.zenvaria.tv.data.model.CatalogConfig
import com.zenvaria.tv.data.model.CatalogKind
import com.zenvaria.tv.data.model.Profile
import com.zenvaria.tv.network.DnsProvider
import com.zenvaria.tv.ui.components.ToastType
import com.zenvaria.tv.ui.focus.xadarrDpadFocusGroup
import com.zenvaria.tv.ui.theme.ZenvariaTypography
import com.zenvaria.tv.ui.theme.backgroundElevated
import com.zenvaria.tv.ui.theme.pink
import com.zenvaria.tv.ui.theme.textPrimary
import com.zenvaria.tv.util.LocalDeviceType
import kotlinx.coroutines.delay

/** The general sections of the settings screen, in screen order. */
internal enum class SettingsSection(val title: String, val icon: ImageVector) {
    /**
     * Declaration order is the order in both layouts, and the ordinal indexes the focus tracker's
     * requesters, so reordering entries changes both.
     */
    ACCOUNT("Keys & Services", Icons.Default.VpnKey),
    CLOUD("Account & Sync", Icons.Default.Cloud),
    HOME_SERVER("Home Server", Icons.Default.Dns),
    HOME_ROWS("Home Rows", Icons.Default.ViewList),
    LIVE_TV("Live TV", Icons.Default.LiveTv),
    ADDONS("Addons", Icons.Default.Extension),
    CATALOGS("Catalogs", Icons.Default.ViewModule),
    LAUNCHER("Launcher", Icons.Default.Apps),
    PLAYBACK("Playback", Icons.Default.PlayArrow),
    QUALITY_FILTERS("Quality Filters", Icons.Default.FilterAlt),
    SUBTITLES("Subtitles", Icons.Default.Subtitles),
    APPEARANCE("Appearance", Icons.Default.Palette),
    LANGUAGE("Language", Icons.Default.Language),
    NETWORK("Network", Icons.Default.Dns),
    WEBHOOKS("Webhooks", Icons.Default.Webhook),
    ABOUT("About", Icons.Default.SystemUpdate),
}

/** An open text-input dialog: its title, field labels and starting values, and what Confirm does. */
internal class InputRequest(
    val title: String,
    val labels: List<String>,
    val initial: List<String>,
    val onConfirm: (List<String>) -> Boolean,
)

/** An open subtitle-language picker: its title, the current language and what a pick sets. */
internal class SubtitlePick(val title: String, val selected: String, val onSelect: (String) -> Unit)

/**
 * Settings: on a touch device one scrolling list of categories, on a TV a category rail with the
 * chosen category's rows beside it. Text values are entered in the input dialog.
 */
@Composable
fun SettingsScreen(
    currentProfile: Profile?,
    autoCloudAuth: Boolean,
    onNavigateToHome: () -> Unit,
    onNavigateToSearch: () -> Unit,
    onNavigateToTv: () -> Unit,
    onNavigateToDiscover: () -> Unit,
    onNavigateToCameras: () -> Unit,
    onSwitchProfile: () -> Unit,
    onBack: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    val uiState by viewModel.uiState.collectAsState()
    /**
     * Each overlay has its own state, and a row opens one by setting it. Overlays placed later in
     * the Box draw above earlier ones.
     */
    var inputRequest by remember { mutableStateOf<InputRequest?>(null) }
    var showQualityFilters by remember { mutableStateOf(false) }
    var showUserAgentDialog by remember { mutableStateOf(false) }
    var subtitlePick by remember { mutableStateOf<SubtitlePick?>(null) }
    var servicesRail by remember { mutableStateOf<CatalogConfig?>(null) }
    var serviceModal by remember { mutableStateOf<ServiceModal?>(null) }
    val isTouch = LocalDeviceType.current.isTouchDevice()
    /**
     * Runs on first composition and whenever autoCloudAuth changes, reading isLoggedIn at that
     * moment. When cloud auth is requested and no one is logged in, it starts the pairing flow and
     * opens the cloud-pair modal.
     */
    LaunchedEffect(autoCloudAuth) {
        if (autoCloudAuth && !uiState.isLoggedIn) {
            viewModel.startCloudAuthForProfileSwitch()
            serviceModal = ServiceModal.CLOUD_PAIR
        }
    }
    /**
     * The pending flag is consumed before navigating. It then reads false if the screen is
     * composed again, so the switch is not triggered a second time.
     */
    LaunchedEffect(uiState.pendingProfileSwitch) {
        if (uiState.pendingProfileSwitch) {
            viewModel.consumePendingProfileSwitch()
            onSwitchProfile()
        }
    }
    /**
     * All three row builders run for every section. SettingsSectionRows and ContentSectionRows
     * emit nothing for sections outside their when-branches, so a section shows the rows of
     * whichever builders handle it.
     */
    val rows: @Composable (SettingsSection) -> Unit = { section ->
        SettingsSectionRows(section, uiState, viewModel, onSwitchProfile, { showQualityFilters = true }, { showUserAgentDialog = true }, { subtitlePick = it }) { inputRequest = it }
        ServiceSectionRows(section, uiState, viewModel, { inputRequest = it }) { serviceModal = it }
        ContentSectionRows(section, uiState, viewModel, { servicesRail = it }) { inputRequest = it }
    }
    Box(modifier = Modifier.fillMaxSize()) {
        if (isTouch) {
            // In the touch layout, every section gets its own category card in one lazy list, with
            // no selection state.
            LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                item { SettingsTitle(Modifier.padding(vertical = 16.dp)) }
                // The user info is placed as its own item. Each of its callbacks opens the shared
                // input dialog through textInput, except the sync-server one, which opens a
                // service modal.
                val userInfo = MobileSettingsUserInfoItem(
                    onSwitchProfile, uiState, viewModel,
                    onShowSyncServerUrlDialog = { serviceModal = ServiceModal.SYNC_SERVER },
                    onShowEpiseerrUrlDialog = { inputRequest = textInput("Episeerr URL", uiState.episeerrUrl, viewModel::updateEpiseerrUrl) },
                    onShowTmdbApiKeyDialog = { inputRequest = textInput("TMDB API Key", uiState.tmdbApiKey, viewModel::updateTmdbApiKey) },
                    onShowTraktClientIdDialog = { inputRequest = textInput("Trakt Client ID", uiState.traktClientId, viewModel::updateTraktClientId) },
                    onShowTraktClientSecretDialog = { inputRequest = textInput("Trakt Client Secret", uiState.traktClientSecret, viewModel::updateTraktClientSecret) },
                )
                item { userInfo(this) }
                items(SettingsSection.entries) { section ->
                    MobileSettingsCategory(section.title.uppercase()) { rows(section) }
                }
            }
        } else {
            // In the TV layout, the chosen section starts as ACCOUNT and lives only while this
            // branch is composed.
            var selected by remember { mutableStateOf(SettingsSection.ACCOUNT) }
            val tracker = remember { SettingsFocusTracker() }
            val sectionFocus = remember { FocusRequester() }
            val rowsFocus = remember { FocusRequester() }
            // True while any overlay is up, including the Trakt device code and the Plex PIN that
            // uiState drives.
            val dialogOpen = inputRequest != null || serviceModal != null || showQualityFilters || subtitlePick != null || servicesRail != null ||
                uiState.traktUserCode != null || uiState.showPlexHomeServerPin
            // Focus starts on the sections and comes back to them when a dialog closes; Up and Down
            // show the section they move to.
            LaunchedEffect(dialogOpen) { if (!dialogOpen) runCatching { sectionFocus.requestFocus() } }
            // Set by an Up or Down key in the rail, and cleared when a section takes focus. The
            // selection follows focus only while this flag is set, so focus that reaches a section
            // another way does not change the chosen section.
            var sectionKeyMove by remember { mutableStateOf(false) }
            // Scrolls the rail to the chosen section. If the tracker has no requester for that
            // ordinal, nothing happens.
            LaunchedEffect(selected) { tracker.requesters[selected.ordinal]?.bringIntoView() }
            Row(modifier = Modifier.fillMaxSize().padding(horizontal = 48.dp, vertical = 32.dp)) {
                // Up and Down are left unconsumed, so normal focus search moves through the rail.
                // Right is consumed after it moves focus to the rows column.
                LazyColumn(modifier = Modifier.width(280.dp).fillMaxHeight().onPreviewKeyEvent { event ->
                    val down = event.type == KeyEventType.KeyDown
                    if (down && (event.key == Key.DirectionUp || event.key == Key.DirectionDown)) sectionKeyMove = true
                    val right = down && event.key == Key.DirectionRight
                    if (right) runCatching { rowsFocus.requestFocus() }
                    right
                }) {
                    item { SettingsTitle(Modifier.padding(bottom = 16.dp)) }
                    items(SettingsSection.entries) { section ->
                        val requester = remember { BringIntoViewRequester() }
                        // Hands this item's requester to the tracker under the section's ordinal,
                        // which is where the effect above looks it up.
                        SettingsFocusSlot(tracker, section.ordinal, requester)
                        // Only the chosen section's box carries sectionFocus, so
                        // sectionFocus.requestFocus always lands on the chosen section's row.
                        // hasFocus stays true while the row inside the box has focus.
                        Box(
                            Modifier.bringIntoViewRequester(requester)
                                .then(if (section == selected) Modifier.focusRequester(sectionFocus) else Modifier)
                                .onFocusChanged { if (it.hasFocus && sectionKeyMove) { selected = section; sectionKeyMove = false } },
                        ) {
                            // The › marks the chosen section. A click or OK selects the section
                            // directly, without the key flag.
                            MobileSettingsRow(
                                icon = section.icon,
                                title = section.title,
                                actionText = if (section == selected) "›" else "",
                                onClick = { selected = section },
                            )
                        }
                    }
                }
                // The rows column takes focus through rowsFocus and groups D-pad focus without a
                // restorer. Left anywhere inside the column jumps back to the chosen section and
                // is consumed, so the rows themselves never receive Left.
                LazyColumn(modifier = Modifier.weight(1f).fillMaxHeight().padding(start = 32.dp).focusRequester(rowsFocus).xadarrDpadFocusGroup(enableFocusRestorer = false).onPreviewKeyEvent { event ->
                    val left = event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft
                    if (left) runCatching { sectionFocus.requestFocus() }
                    left
                }) {
                    // The whole section is one lazy item, so all its rows are composed together,
                    // and switching sections replaces them.
                    item { MobileSettingsCategory(selected.title.uppercase()) { rows(selected) } }
                }
            }
        }
        // These are editable copies of the starting values, keyed by the request so a new dialog
        // starts fresh. The request's initial list needs at least as many entries as it has
        // labels, since field i reads values[i].
        inputRequest?.let { request ->
            val values = remember(request) { mutableStateListOf(*request.initial.toTypedArray()) }
            // Confirm hands a snapshot of the values to the request and closes only on true. For
            // example, a subtitle offset of abc returns false, and the dialog stays open with that
            // text.
            SettingsInputDialog(
                title = request.title,
                fields = request.labels.mapIndexed { index, label ->
                    InputField(label = label, value = values[index], onValueChange = { values[index] = it })
                },
                onDismiss = { inputRequest = null },
                onConfirm = { if (request.onConfirm(values.toList())) inputRequest = null },
            )
        }
        // Saving and dismissing both close the dialog; saving updates the custom user agent first.
        if (showUserAgentDialog) {
            UserAgentDialog(uiState.customUserAgent, onSave = { viewModel.updateCustomUserAgent(it); showUserAgentDialog = false }) { showUserAgentDialog = false }
        }
        UpdateInstallPrompt(uiState.updateStatus)
        // The options are LANGUAGE_CODES with the blank code shown as Off, so the list runs Off,
        // en, de, fr, es, it, pt, ja.
        subtitlePick?.let { pick ->
            val options = LANGUAGE_CODES.map { it.ifBlank { "Off" } }
            // Starts on the current pick: de gives index 2 and blank gives 0 (Off). A code that is
            // not in the list gives indexOf -1, which is raised to 0.
            var index by remember(pick) { mutableIntStateOf(options.indexOf(pick.selected.ifBlank { "Off" }).coerceAtLeast(0)) }
            val focusRequester = remember { FocusRequester() }
            // Focus moves into the picker each time a new pick opens.
            LaunchedEffect(pick) { runCatching { focusRequester.requestFocus() } }
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f)).testTag("subtitle_picker"), contentAlignment = Alignment.Center) {
                // Choosing Off stores a blank code, and the picker then closes.
                SubtitlePickerModalContent(
                    focusRequester, { subtitlePick = null }, index, { index = it }, options,
                    { pick.onSelect(if (it == "Off") "" else it); subtitlePick = null },
                    pick.title, rememberLazyListState(), pick.selected.ifBlank { "Off" },
                )
            }
        }
        // The members are the collections whose group equals the rail's group key
        // (collectionGroup, or else id), the same rule that hides them from the Catalogs rows.
        // They are recomputed on each recomposition, so the modal sees the new hidden flags after
        // a toggle.
        servicesRail?.let { rail ->
            val members = uiState.allCatalogsForPicker.filter { it.kind == CatalogKind.COLLECTION && it.collectionGroup == (rail.collectionGroup ?: rail.id) }
            // A toggle looks the id up among the members and flips that catalog; an id outside
            // them does nothing.
            ManageServicesModal(rail.title, members, { id -> members.firstOrNull { it.id == id }?.let { viewModel.setCatalogEnabled(it, it.isHidden) } }) {
                servicesRail = null
            }
        }
        ServiceModals(serviceModal, { serviceModal = it }, uiState, viewModel, isTouch)
        // The Boolean that saveQualityFilter returns decides whether the filter editor closes.
        if (showQualityFilters) {
            QualityFiltersModal(
                filters = uiState.qualityFilters,
                onToggle = viewModel::toggleQualityFilter,
                onDelete = viewModel::deleteQualityFilter,
                onSave = viewModel::saveQualityFilter,
                onDismiss = { showQualityFilters = false },
            )
        }
        (uiState.toastMessage ?: uiState.plexHomeServerToast)?.let { message ->
            LaunchedEffect(message) {
                // The timer is keyed by the message text, so a new message restarts the three
                // seconds. The general toast message takes precedence over the Plex home-server
                // toast.
                delay(3_000)
                viewModel.clearToast()
            }
            // The background uses the type of whichever message is shown; ERROR turns it pink.
            Text(
                text = message,
                style = ZenvariaTypography.body,
                color = textPrimary,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(24.dp)
                    .background(if ((if (uiState.toastMessage != null) uiState.toastType else uiState.plexHomeServerToastType) == ToastType.ERROR) pink else backgroundElevated, RoundedCornerShape(8.dp))
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            )
        }
    }
}

@Composable
private fun SettingsTitle(modifier: Modifier) =
    Text(text = stringResource(R.string.settings), style = ZenvariaTypography.sectionTitle, color = textPrimary, modifier = modifier)

/**
 * Builds a one-field dialog whose field label is the title; confirm saves the first value and
 * always closes.
 */
private fun textInput(title: String, value: String, save: (String) -> Unit) =
    InputRequest(title, listOf(title), listOf(value)) { save(it.first()); true }

/**
 * Returns the next element, wrapping round. For a, b, c with current c, index 2 + 1 = 3 and 3 mod
 * 3 = 0, which gives a. A current value not in the list gives -1 + 1 = 0, the first element. An
 * empty list throws, because the mod is by zero.
 */
private fun <T> List<T>.after(current: T): T = this[(indexOf(current) + 1).mod(size)]

private fun onOff(value: Boolean) = if (value) "On" else "Off"

/**
 * Whitespace-only values count as not set.
 */
private fun setOrNot(value: String) = if (value.isBlank()) "Not set" else "Set"

/** The rows of one section; a click toggles, steps to the next choice or opens the input dialog. */
@Composable
internal fun SettingsSectionRows(
    section: SettingsSection,
    uiState: SettingsUiState,
    viewModel: SettingsViewModel,
    onSwitchProfile: () -> Unit,
    onShowQualityFilters: () -> Unit,
    onShowUserAgentDialog: () -> Unit,
    openSubtitlePicker: (SubtitlePick) -> Unit,
    openInput: (InputRequest) -> Unit,
) {
    val icon = section.icon

    when (section) {
        SettingsSection.ACCOUNT -> {
            MobileSettingsRow(Icons.Default.SwitchAccount, stringResource(R.string.switch_profile), null, "", onSwitchProfile)
            // Each text row shows only whether a value is stored, not the value itself, and saves
            // the entered text unchanged.
            TextSettingRow(openInput, icon, "TMDB API Key", uiState.tmdbApiKey, "Your own key for TMDB requests", viewModel::updateTmdbApiKey)
            TextSettingRow(openInput, icon, "Trakt Client ID", uiState.traktClientId, null, viewModel::updateTraktClientId)
            TextSettingRow(openInput, icon, "Trakt Client Secret", uiState.traktClientSecret, null, viewModel::updateTraktClientSecret)
            TextSettingRow(openInput, icon, "Frigate URL", uiState.frigateUrl, "Cameras server", viewModel::updateFrigateUrl)
            TextSettingRow(openInput, icon, "Episeerr URL", uiState.episeerrUrl, "Direct URL to your Episeerr instance", viewModel::updateEpiseerrUrl)
        }
        SettingsSection.PLAYBACK -> {
            ToggleSettingRow(icon, "Autoplay Next Episode", uiState.autoPlayNext, viewModel::updateAutoPlayNext)
            ToggleSettingRow(icon, "Autoplay Single Source", uiState.autoPlaySingleSource, viewModel::updateAutoPlaySingleSource)
            // Each click steps to the next choice and wraps round, so a Minimum Quality of 4K
            // becomes Any.
            ChoiceSettingRow(icon, "Minimum Quality", uiState.autoPlayMinQuality, listOf("Any", "720p", "1080p", "4K"), set = viewModel::updateAutoPlayMinQuality)
            ChoiceSettingRow(icon, "Frame Rate Matching", uiState.frameRateMatchingMode, listOf("Off", "Seamless", "Always"), set = viewModel::updateFrameRateMatchingMode)
            // The labels add the unit to the stored number, so 6 shows as 6 dB and a click sets
            // 10.
            ChoiceSettingRow(icon, "Volume Boost", uiState.volumeBoostDb, listOf(0, 3, 6, 10, 15, 20), { "$it dB" }, viewModel::updateVolumeBoostDb)
            ToggleSettingRow(icon, "Show Loading Stats", uiState.showLoadingStats, viewModel::updateShowLoadingStats)
            MobileSettingsRow(icon, "User Agent", uiState.customUserAgent.ifBlank { "Default" }, setOrNot(uiState.customUserAgent), onClick = onShowUserAgentDialog)
            // The blank code shows as Auto and is part of the cycle, after ja and before en.
            ChoiceSettingRow(icon, "Audio Language", uiState.defaultAudioLanguage, LANGUAGE_CODES, { it.ifBlank { "Auto" } }, viewModel::updateDefaultAudioLanguage)
        }
        SettingsSection.QUALITY_FILTERS -> {
            MobileSettingsRow(icon, "Quality Filters", "Hide sources by a regex per device", "${uiState.qualityFilters.size}", onClick = {
                onShowQualityFilters()
            })
        }
        SettingsSection.SUBTITLES -> {
            // Subtitle languages are picked from a list instead of cycling; a blank value shows
            // Off.
            MobileSettingsRow(icon, "Default Subtitle", null, uiState.defaultSubtitle.ifBlank { "Off" }, onClick = {
                openSubtitlePicker(SubtitlePick("Default Subtitle", uiState.defaultSubtitle, viewModel::updateDefaultSubtitle))
            })
            MobileSettingsRow(icon, "Secondary Subtitle", null, uiState.secondarySubtitle.ifBlank { "Off" }, onClick = {
                openSubtitlePicker(SubtitlePick("Secondary Subtitle", uiState.secondarySubtitle, viewModel::updateSecondarySubtitle))
            })
            ToggleSettingRow(icon, "Filter Subtitles by Language", uiState.filterSubtitlesByLanguage, viewModel::updateFilterSubtitlesByLanguage)
            ChoiceSettingRow(icon, "Subtitle Style", uiState.subtitleStyle, listOf("Default", "Outline", "Shadow", "Background"), set = viewModel::updateSubtitleStyle)
            ChoiceSettingRow(icon, "Subtitle Size", uiState.subtitleSize, listOf("Small", "Medium", "Large", "Extra Large"), set = viewModel::updateSubtitleSize)
            ChoiceSettingRow(icon, "Subtitle Color", uiState.subtitleColor, listOf("White", "Yellow", "Cyan", "Green"), set = viewModel::updateSubtitleColor)
            MobileSettingsRow(icon, "Subtitle Offset", "${uiState.subtitleOffset} s", "", onClick = {
                openInput(InputRequest("Subtitle Offset (seconds)", listOf("Offset"), listOf(uiState.subtitleOffset)) {
                    // The trimmed text is saved as entered, and only when it parses as a double.
                    // The let result is Confirm's answer, so text such as abc returns false and
                    // keeps the dialog open.
                    val offset = it.first().trim()
                    offset.toDoubleOrNull()?.let { viewModel.updateSubtitleOffset(offset) } != null
                })
            })
        }
        SettingsSection.APPEARANCE -> {
            // There is a single choice, so stepping always sets Midnight again: (0 + 1) mod 1 = 0.
            ChoiceSettingRow(icon, "Theme", uiState.theme, listOf("Midnight"), set = viewModel::updateTheme)
            ToggleSettingRow(icon, "OLED Black Background", uiState.oledBlackBackground, viewModel::updateOledBlackBackground)
            ChoiceSettingRow(icon, "Focus Color", uiState.focusBorderColor, FOCUS_COLORS, { it.ifBlank { "Default" } }, viewModel::updateFocusBorderColor)
            ChoiceSettingRow(icon, "Card Layout", uiState.cardLayoutMode, listOf("Poster", "Landscape"), set = viewModel::updateCardLayoutMode)
            ChoiceSettingRow(icon, "Clock Format", uiState.clockFormat, listOf("24h", "12h"), set = viewModel::updateClockFormat)
            // Cycles from Auto (blank) to tv, then phone, and back to Auto.
            ChoiceSettingRow(icon, "Device Mode", uiState.deviceModeOverride, listOf("", "tv", "phone"), { it.ifBlank { "Auto" } }, viewModel::updateDeviceModeOverride)
            ToggleSettingRow(icon, "Spoiler Blur", uiState.spoilerBlur, viewModel::updateSpoilerBlur)
            ToggleSettingRow(icon, "Show Budget", uiState.showBudget, viewModel::updateShowBudget)
            ToggleSettingRow(icon, "Include Specials", uiState.includeSpecials, viewModel::updateIncludeSpecials)
            ToggleSettingRow(icon, "Trailer Autoplay", uiState.trailerAutoPlay, viewModel::updateTrailerAutoPlay)
            ToggleSettingRow(icon, "Trailer Sound", uiState.trailerSoundEnabled, viewModel::updateTrailerSoundEnabled)
            ChoiceSettingRow(icon, "Trailer Delay", uiState.trailerDelay, listOf(0, 3, 5, 10), { "$it s" }, viewModel::updateTrailerDelay)
        }
        SettingsSection.LANGUAGE ->
            ChoiceSettingRow(icon, "Content Language", uiState.contentLanguage, CONTENT_LANGUAGES, set = viewModel::updateContentLanguage)
        SettingsSection.NETWORK -> {
            // Steps through the DnsProvider entry names, upper-casing the current value to match
            // them. A value that matches none of them sets the first entry.
            MobileSettingsRow(icon, "DNS Provider", uiState.dnsStatus, uiState.dnsProvider, onClick = {
                viewModel.updateDnsProvider(DnsProvider.entries.map { it.name }.after(uiState.dnsProvider.uppercase()))
            })
            ToggleSettingRow(icon, "Watchlist API", uiState.watchlistApiEnabled, viewModel::setWatchlistApiEnabled)
            // The port is trimmed and parsed as an Int; only a number is saved and closes the
            // dialog.
            MobileSettingsRow(icon, "Watchlist API Port", null, "${uiState.watchlistApiPort}", onClick = {
                openInput(InputRequest("Watchlist API Port", listOf("Port"), listOf("${uiState.watchlistApiPort}")) { input ->
                    input.first().trim().toIntOrNull()?.also(viewModel::saveWatchlistApiPort) != null
                })
            })
        }
        SettingsSection.WEBHOOKS -> {
            ToggleSettingRow(icon, "Webhooks", uiState.webhookEnabled, viewModel::updateWebhookEnabled)
            ChoiceSettingRow(icon, "Progress Interval", uiState.webhookInterval, listOf(15, 30, 60, 120), { "$it s" }, viewModel::updateWebhookInterval)
            ChoiceSettingRow(icon, "Completion Percent", uiState.webhookCompletionPercent, listOf(80, 85, 90, 95), { "$it%" }, viewModel::updateWebhookCompletionPercent)
            // Each URL row lists its events in sorted order, and a click removes that URL.
            uiState.webhookUrls.forEach { webhook ->
                MobileSettingsRow(Icons.Default.Cloud, webhook.url, webhook.events.sorted().joinToString(), "Remove", onClick = {
                    viewModel.removeWebhookUrl(webhook.url)
                })
            }
            // New URLs subscribe to every event in WEBHOOK_EVENTS, and the Boolean that
            // addWebhookUrl returns decides whether the dialog closes.
            MobileSettingsRow(Icons.Default.Add, "Add Webhook URL", WEBHOOK_EVENTS.joinToString(), "", onClick = {
                openInput(InputRequest("Add Webhook URL", listOf("URL"), listOf("")) { viewModel.addWebhookUrl(it.first(), WEBHOOK_EVENTS) })
            })
        }
        SettingsSection.ABOUT ->
            MobileSettingsRow(icon, stringResource(R.string.app_version), uiState.appVersion.ifBlank { null }, "", onClick = {})
        else -> Unit
    }
}

/**
 * The blank code means off or automatic. The list is shared by the subtitle picker and the
 * audio-language row.
 */
private val LANGUAGE_CODES = listOf("", "en", "de", "fr", "es", "it", "pt", "ja")
private val CONTENT_LANGUAGES = listOf("en-US", "de-DE", "fr-FR", "es-ES", "it-IT", "pt-BR", "ja-JP")
/**
 * The blank entry is the default colour, shown as Default.
 */
private val FOCUS_COLORS = listOf("", "#E91E63", "#FFFFFF", "#2196F3", "#4CAF50", "#FFC107")
/**
 * setOf keeps insertion order, so the Add Webhook URL subtitle lists the events in this order.
 */
private val WEBHOOK_EVENTS = setOf("start", "pause", "progress", "stop")

/**
 * Opens a one-field dialog prefilled with the current value; confirm always saves and closes.
 */
@Composable
private fun TextSettingRow(
    openInput: (InputRequest) -> Unit,
    icon: ImageVector,
    title: String,
    value: String,
    subtitle: String?,
    save: (String) -> Unit,
) = MobileSettingsRow(icon, title, subtitle, setOrNot(value), onClick = {
    openInput(InputRequest(title, listOf(title), listOf(value)) { save(it.first()); true })
})

/**
 * Sets the opposite of the value that was drawn.
 */
@Composable
private fun ToggleSettingRow(icon: ImageVector, title: String, value: Boolean, set: (Boolean) -> Unit) =
    MobileSettingsRow(icon, title, null, onOff(value), onClick = { set(!value) })

/**
 * The label shows the current value, and each click stores the element after it in choices,
 * wrapping round to the first.
 */
@Composable
private fun <T> ChoiceSettingRow(
    icon: ImageVector,
    title: String,
    value: T,
    choices: List<T>,
    label: (T) -> String = { it.toString() },
    set: (T) -> Unit,
) = MobileSettingsRow(icon, title, null, label(value), onClick = { set(choices.after(value)) })
