/*
 * Builds the settings rows for the cloud, home server, home rows and launcher sections, and the
 * modal cards those rows open. ServiceSectionRows reads SettingsUiState and routes each click in
 * one of three ways: to a SettingsViewModel method, to openInput with an InputRequest, or to
 * openModal with a ServiceModal value. The caller holds that value and passes it back to
 * ServiceModals, which draws the matching card and closes it through setModal(null). The Trakt and
 * Plex code cards are not tied to that value; they appear whenever their uiState fields hold a
 * code. The pairing, e-mail, apps and services cards each share a focused-index state with a key
 * handler object, and the chips use that index for their highlight.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Login
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text as M3Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.zenvaria.tv.R
import com.zenvaria.tv.data.model.CatalogConfig
import com.zenvaria.tv.data.model.CatalogPlacement
import com.zenvaria.tv.ui.theme.ZenvariaTypography
import com.zenvaria.tv.ui.theme.backgroundElevated
import com.zenvaria.tv.ui.theme.pink
import com.zenvaria.tv.ui.theme.textPrimary
import com.zenvaria.tv.ui.theme.textSecondary
import java.text.DateFormat
import java.util.Date

/** The service modals the screen opens from a row (the code modals open from the state). */
internal enum class ServiceModal { CLOUD_PAIR, CLOUD_EMAIL, SYNC_SERVER, MANAGE_APPS }

/**
 * Steps to the next CatalogPlacement, matched by name and wrapping at the end. With three entries
 * and current equal to entries[2].name, (2 + 1).mod(3) gives 0, so the first entry comes next. An
 * unknown name gives indexOfFirst -1, and -1 + 1 = 0 also selects the first entry.
 */
private fun placementAfter(current: String): CatalogPlacement =
    CatalogPlacement.entries[(CatalogPlacement.entries.indexOfFirst { it.name == current } + 1).mod(CatalogPlacement.entries.size)]

/** Rows of the cloud account, home server, home rows and launcher sections. */
@Composable
internal fun ServiceSectionRows(
    section: SettingsSection,
    uiState: SettingsUiState,
    viewModel: SettingsViewModel,
    openInput: (InputRequest) -> Unit,
    openModal: (ServiceModal) -> Unit,
) {
    // The section's own icon marks the section's main rows, and action rows use their own icons.
    val icon = section.icon
    when (section) {
        SettingsSection.CLOUD -> {
            if (uiState.isLoggedIn) {
                // Shows the signed-in e-mail only, and its click does nothing.
                MobileSettingsRow(icon, "Cloud Account", uiState.email, "Signed in", onClick = {})
                MobileSettingsRow(Icons.Default.Logout, "Sign Out", null, "", onClick = viewModel::signOutOfCloud)
            } else {
                // Pairing starts before the modal opens because the CLOUD_PAIR branch of
                // ServiceModals draws nothing until uiState.isCloudPairing is true.
                MobileSettingsRow(icon, "Pair This Device", "Approve a code from a signed-in device", "", onClick = {
                    viewModel.startCloudPairing()
                    openModal(ServiceModal.CLOUD_PAIR)
                })
                MobileSettingsRow(Icons.Default.Login, "Sign In with E-mail", null, "", onClick = { openModal(ServiceModal.CLOUD_EMAIL) })
            }
            // The trailing text switches to "…" while a sync runs, but the row stays clickable.
            MobileSettingsRow(
                Icons.Default.Sync, stringResource(R.string.force_cloud_sync), "Push/pull latest with sync server",
                if (uiState.isForceCloudSyncing) "…" else "SYNC", onClick = viewModel::forceCloudSyncNow,
            )
            // One row both connects and disconnects, depending on isTraktAuthenticated. Once
            // traktUserCode is set, ServiceModals shows the code card.
            MobileSettingsRow(
                Icons.Default.Movie, stringResource(R.string.trakt_account), null,
                if (uiState.isTraktAuthenticated) "Disconnect" else "Connect",
                onClick = { if (uiState.isTraktAuthenticated) viewModel.disconnectTrakt() else viewModel.startTraktAuth() },
            )
            // The subtitle prefers the server status over the URL. A blank URL with no status
            // gives a null subtitle, and then the trailing text reads "Not set".
            MobileSettingsRow(Icons.Default.Cloud, "Sync Server", uiState.syncServerStatus ?: uiState.syncServerUrl.ifBlank { null },
                if (uiState.syncServerUrl.isBlank()) "Not set" else "Set", onClick = { openModal(ServiceModal.SYNC_SERVER) })
            // The last change is read as epoch milliseconds and formatted in the default locale's
            // date-time style. When it is null the row has no subtitle.
            MobileSettingsRow(Icons.Default.Sync, "LAN Sync Master",
                uiState.lanSyncLastModified?.let { "Last change " + DateFormat.getDateTimeInstance().format(Date(it)) },
                if (uiState.lanSyncMaster) "On" else "Off", onClick = { viewModel.updateLanSyncMaster(!uiState.lanSyncMaster) })
        }
        SettingsSection.HOME_SERVER -> {
            // Adds one row per connection. Catalogs are matched on connectionId and their titles
            // joined with ", ". Blank parts are dropped before the " · " join, so a server with no
            // catalogs shows only its URL.
            uiState.homeServerConnections.forEach { server ->
                val sections = uiState.homeServerCatalogs.filter { it.connectionId == server.id }.joinToString { it.title }
                MobileSettingsRow(icon, server.name, listOf(server.serverUrl, sections).filter { it.isNotBlank() }.joinToString(" · "), "Connected", onClick = {})
            }
            // The last pairing error becomes the subtitle, and the trailing text shows "…" while a
            // connection attempt runs.
            MobileSettingsRow(Icons.Default.Dns, "Pair Plex Server", uiState.plexHomeServerError, if (uiState.isConnectingHomeServer) "…" else "", onClick = {
                openInput(InputRequest("Pair Plex Server", listOf("Server URL (optional)", "Name (optional)"), listOf("", "")) {
                    viewModel.startPlexHomeServerPairing(it[0], it[1]); true
                })
            })
        }
        SettingsSection.HOME_ROWS -> {
            // The trailing text is the raw placement name, and each click advances it one step
            // through placementAfter.
            MobileSettingsRow(icon, "Continue Watching: Place", null, uiState.cwPlacement, onClick = { viewModel.updateCwPlacement(placementAfter(uiState.cwPlacement)) })
            MobileSettingsRow(icon, "Continue Watching: Hidden", null, if (uiState.cwHidden) "On" else "Off", onClick = { viewModel.updateCwHidden(!uiState.cwHidden) })
            // cwSortOrder is zero-based, so 0 is shown as "Row 1". The Move Up and Move Down rows
            // both show the current row.
            MobileSettingsRow(icon, "Continue Watching: Move Up", "Row ${uiState.cwSortOrder + 1}", "", onClick = viewModel::moveCwUp)
            MobileSettingsRow(icon, "Continue Watching: Move Down", "Row ${uiState.cwSortOrder + 1}", "", onClick = viewModel::moveCwDown)
            MobileSettingsRow(icon, "Watchlist: Place", null, uiState.watchlistPlacement, onClick = { viewModel.updateWatchlistPlacement(placementAfter(uiState.watchlistPlacement)) })
            MobileSettingsRow(icon, "Watchlist: Hidden", null, if (uiState.watchlistHidden) "On" else "Off", onClick = { viewModel.updateWatchlistHidden(!uiState.watchlistHidden) })
            MobileSettingsRow(icon, "Watchlist: Move Up", "Row ${uiState.watchlistSortOrder + 1}", "", onClick = viewModel::moveWatchlistUp)
            MobileSettingsRow(icon, "Watchlist: Move Down", "Row ${uiState.watchlistSortOrder + 1}", "", onClick = viewModel::moveWatchlistDown)
        }
        // Each click flips the current value.
        SettingsSection.LAUNCHER -> {
            MobileSettingsRow(icon, "Launcher Mode", null, if (uiState.launcherMode) "On" else "Off", onClick = { viewModel.updateLauncherMode(!uiState.launcherMode) })
            // The trailing text is the count of pinned apps.
            MobileSettingsRow(Icons.Default.Apps, "Manage Apps", "Pinned apps of the apps row", "${uiState.pinnedApps.size}", onClick = { openModal(ServiceModal.MANAGE_APPS) })
        }
        else -> Unit
    }
}

/**
 * Covers the whole screen with a 70% black scrim and centres a card on it, at most 560dp wide and
 * otherwise 90% of the width. The test tag sits on the scrim. The content is placed in a Column,
 * so callers' items stack vertically.
 */
@Composable
private fun ModalCard(tag: String, content: @Composable () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f)).testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth(0.9f).background(backgroundElevated, RoundedCornerShape(16.dp)).padding(24.dp),
        ) { content() }
    }
}

/** A code to enter at a URL, with a Cancel chip; Back also cancels. */
@Composable
private fun CodeModal(tag: String, title: String, url: String, code: String, onCancel: () -> Unit) = ModalCard(tag) {
    // The Cancel chip takes focus on first composition. runCatching keeps a failed focus request,
    // such as one made before the requester is attached, from throwing out of the effect.
    val requester = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    Text(text = title, style = ZenvariaTypography.sectionTitle, color = textPrimary)
    Text(text = "Open $url and enter the code:", style = ZenvariaTypography.body, color = textSecondary)
    Text(text = code, style = ZenvariaTypography.sectionTitle, color = pink, modifier = Modifier.padding(vertical = 16.dp))
    SettingsChip("Cancel", true, onCancel, true, Modifier.fillMaxWidth().focusRequester(requester).focusable().onPreviewKeyEvent {
        // Back, Escape, Enter and D-pad centre all cancel, and onCancel runs on key-down only. The
        // lambda returns true for both the down and up events of those keys, so neither reaches
        // any other handler.
        val cancels = it.key == Key.Back || it.key == Key.Escape || it.key == Key.Enter || it.key == Key.DirectionCenter
        if (it.type == KeyEventType.KeyDown && cancels) onCancel()
        cancels
    })
}

/** The cloud pairing card: the verification URL and user code, Cancel and the e-mail/password switch. */
@Composable
internal fun CloudPairModalContent(
    isMobile: Boolean,
    onDismiss: () -> Unit,
    onUseEmailPassword: () -> Unit,
    focusedIndex: androidx.compose.runtime.MutableIntState,
    verificationUrl: String,
    userCode: String,
    isWorking: Boolean,
) {
    // The whole card takes focus so that CloudPairModalKeyHandler sees D-pad keys. The chips have
    // no focus of their own; index 0 highlights Cancel and 1 highlights the e-mail switch.
    val requester = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    Column(
        modifier = Modifier
            .widthIn(max = if (isMobile) 420.dp else 560.dp).fillMaxWidth(0.9f)
            .background(backgroundElevated, RoundedCornerShape(16.dp)).padding(24.dp)
            .focusRequester(requester).focusable()
            .onPreviewKeyEvent(CloudPairModalKeyHandler(onDismiss, onUseEmailPassword, focusedIndex)),
    ) {
        Text(text = "Pair This Device", style = ZenvariaTypography.sectionTitle, color = textPrimary)
        Text(text = "On a signed-in device open $verificationUrl and enter:", style = ZenvariaTypography.body, color = textSecondary)
        // Shows "…" until the pairing code arrives.
        Text(text = userCode.ifBlank { "…" }, style = ZenvariaTypography.sectionTitle, color = pink, modifier = Modifier.padding(vertical = 16.dp))
        if (isWorking) Text(text = "Waiting for approval…", style = ZenvariaTypography.caption, color = textSecondary)
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            SettingsChip("Cancel", true, onDismiss, focusedIndex.intValue == 0, Modifier.weight(1f))
            SettingsChip("Use E-mail & Password", true, onUseEmailPassword, focusedIndex.intValue == 1, Modifier.weight(1f))
        }
    }
}

/** The service modals open now: pairing, e-mail/password, Trakt code, Plex PIN, sync server, apps. */
@Composable
internal fun BoxScope.ServiceModals(
    modal: ServiceModal?,
    setModal: (ServiceModal?) -> Unit,
    uiState: SettingsUiState,
    viewModel: SettingsViewModel,
    isMobile: Boolean,
) {
    // As soon as a composition sees isLoggedIn, either cloud sign-in modal closes itself,
    // whichever way the sign-in finished.
    if (modal == ServiceModal.CLOUD_PAIR && uiState.isLoggedIn) setModal(null)
    if (modal == ServiceModal.CLOUD_EMAIL && uiState.isLoggedIn) setModal(null)
    when (modal) {
        // If the modal is CLOUD_PAIR but pairing is not running, nothing is drawn, even though the
        // modal value stays set.
        ServiceModal.CLOUD_PAIR -> if (uiState.isCloudPairing) {
            val pair = uiState.cloudPairCode
            // The remembered focus index starts on Cancel (0) and lasts as long as this branch
            // stays in composition. isWorking is true once a pairing code exists.
            val scrim = CloudPairModalScrim(
                    isMobile = isMobile,
                    onDismiss = { viewModel.cancelCloudPairing(); setModal(null) },
                    onUseEmailPassword = { viewModel.cancelCloudPairing(); setModal(ServiceModal.CLOUD_EMAIL) },
                    focusedIndex = remember { mutableIntStateOf(0) },
                    effectiveVerificationUrl = pair?.verificationUrl.orEmpty(),
                    userCode = pair?.userCode.orEmpty(),
                    isWorking = pair != null,
                )
            Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f)).testTag("cloud_pair_modal")) { scrim(this) }
        }
        // Dismissing clears the auth error, so the card shows no stale message the next time it
        // opens.
        ServiceModal.CLOUD_EMAIL -> CloudEmailPasswordModal(uiState, viewModel) { viewModel.clearCloudAuthError(); setModal(null) }
        ServiceModal.SYNC_SERVER -> SyncServerUrlDialog(uiState.syncServerUrl, { viewModel.updateSyncServerUrl(it); setModal(null) }) { setModal(null) }
        ServiceModal.MANAGE_APPS -> ManageAppsModal(uiState.pinnedApps, { viewModel.updatePinnedApps(it); setModal(null) }) { setModal(null) }
        null -> Unit
    }
    // The Trakt card depends only on traktUserCode, not on the modal value. Because it is drawn
    // later in the same Box, it sits on top of any service modal that is also open.
    val traktCode = uiState.traktUserCode
    if (traktCode != null) {
        CodeModal("trakt_code_modal", "Connect Trakt", uiState.traktVerificationUrl.orEmpty(), traktCode, viewModel::cancelTraktAuth)
    }
    val pin = uiState.plexHomeServerPinCode
    // The Plex card needs both the show flag and a non-null PIN.
    if (uiState.showPlexHomeServerPin && pin != null) {
        CodeModal("plex_pin_modal", "Pair Plex Server", uiState.plexHomeServerLinkUrl.orEmpty(), pin, viewModel::cancelPlexHomeServerPairing)
    }
}

@Composable
private fun CloudEmailPasswordModal(uiState: SettingsUiState, viewModel: SettingsViewModel, onDismiss: () -> Unit) = ModalCard("cloud_email_modal") {
    // The fields and focus index live only while the card is in composition, so each opening
    // starts empty on the e-mail field.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val focusedIndex = remember { mutableIntStateOf(0) }
    val fields = remember { List(2) { FocusRequester() } }
    // Indices 0 and 1 move real focus into the e-mail and password fields. For 2–4 getOrNull
    // returns null, so only the chip highlight changes.
    LaunchedEffect(focusedIndex.intValue) { fields.getOrNull(focusedIndex.intValue)?.let { runCatching { it.requestFocus() } } }
    // Sign In and Create Account send the same typed credentials and differ only in the
    // createAccount flag.
    val signIn = { viewModel.signInToCloud(email.value, password.value, createAccount = false) }
    val create = { viewModel.signInToCloud(email.value, password.value, createAccount = true) }
    val handler = CloudEmailPasswordModalKeyHandler(onDismiss, signIn, create, focusedIndex)
    // Preview key handling lets the handler see keys before the text fields consume them.
    Column(modifier = Modifier.onPreviewKeyEvent(handler)) {
        Text(text = "Cloud Account", style = ZenvariaTypography.sectionTitle, color = textPrimary)
        OutlinedTextField(email.value, { email.value = it }, label = { M3Text("E-mail") }, singleLine = true,
            modifier = Modifier.fillMaxWidth().focusRequester(fields[0]))
        OutlinedTextField(password.value, { password.value = it }, label = { M3Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth().focusRequester(fields[1]))
        uiState.cloudAuthError?.let { Text(text = it, style = ZenvariaTypography.body, color = pink, modifier = Modifier.padding(top = 8.dp)) }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            SettingsChip("Cancel", true, onDismiss, focusedIndex.intValue == 2, Modifier.weight(1f))
            // While an auth request runs, Sign In shows "…" and both submit chips are disabled;
            // Cancel stays enabled.
            SettingsChip(if (uiState.isCloudAuthWorking) "…" else "Sign In", !uiState.isCloudAuthWorking, signIn, focusedIndex.intValue == 3, Modifier.weight(1f))
            SettingsChip("Create Account", !uiState.isCloudAuthWorking, create, focusedIndex.intValue == 4, Modifier.weight(1f))
        }
    }
}

/** The sync server's URL: Save stores it (blank removes it) and the row then shows its status. */
@Composable
private fun SyncServerUrlDialog(current: String, onSave: (String) -> Unit, onDismiss: () -> Unit) = ModalCard("sync_server_dialog") {
    // The value is seeded from current once and has no key, so a later change to current does not
    // overwrite text being edited.
    val value = remember { mutableStateOf(current) }
    Text(text = "Sync Server", style = ZenvariaTypography.sectionTitle, color = textPrimary)
    OutlinedTextField(value.value, { value.value = it }, label = { M3Text("Sync server URL") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Taps are caught by the wrapping Box through the helper functions. The Save helper gets
        // the MutableState itself, so it reads the text at tap time.
        Box(Modifier.weight(1f).pointerInput(Unit) { syncServerUrlTapDismiss(onDismiss) }) { SettingsChip("Cancel", true, onDismiss, false, Modifier.fillMaxWidth()) }
        Box(Modifier.weight(1f).pointerInput(Unit) { syncServerUrlTapSave(onSave, value) }) { SettingsChip("Save", true, { onSave(value.value) }, false, Modifier.fillMaxWidth()) }
    }
}

/** Pin, unpin and order the apps of Home's apps row; the row past the last app saves. */
@Composable
private fun ManageAppsModal(pinned: List<String>, onSave: (List<String>) -> Unit, onDismiss: () -> Unit) = ModalCard("manage_apps_modal") {
    val context = androidx.compose.ui.platform.LocalContext.current
    // The installed apps are loaded once per opening. Each entry's first element is the package
    // name that gets pinned.
    val apps = remember { com.zenvaria.tv.ui.screens.home.installedApps(context) }
    // Edits go to a local copy. Nothing is stored until Save, and Cancel drops them.
    val pinnedOrder = remember { mutableStateOf(pinned) }
    // Ranges from 0 to apps.size, where apps.size is the Save row.
    val focusedIdx = remember { mutableIntStateOf(0) }
    val requester = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    val handler = ManageAppsKeyHandler(apps, onSave, onDismiss, focusedIdx, pinnedOrder)
    val row = ManageAppsModalItemContent(apps, pinnedOrder, focusedIdx)
    Column(modifier = Modifier.focusRequester(requester).focusable().onPreviewKeyEvent(handler)) {
        Text(text = "Manage Apps", style = ZenvariaTypography.sectionTitle, color = textPrimary)
        LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
            items(apps.size) { index ->
                Box(Modifier.pointerInput(index) {
                    // A tap moves the highlight to the row and toggles its package. Unpinning
                    // removes it, and pinning appends it last. For example, ["a","b"] becomes
                    // ["b"] after a tap on "a", then ["b","a"] after another.
                    detectTapGestures {
                        val pkg = apps[index].first
                        focusedIdx.intValue = index
                        pinnedOrder.value = if (pkg in pinnedOrder.value) pinnedOrder.value - pkg else pinnedOrder.value + pkg
                    }
                }) { with(row) { Content(index) } }
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            SettingsChip("Cancel", true, onDismiss, false, Modifier.weight(1f))
            // Save is highlighted when the focus index is one past the last app.
            SettingsChip("Save", true, { onSave(pinnedOrder.value) }, focusedIdx.intValue == apps.size, Modifier.weight(1f))
        }
    }
}

/** Shows or hides each collection (service) of a collection rail; the row past the last closes. */
@Composable
internal fun ManageServicesModal(title: String, children: List<CatalogConfig>, onToggle: (String) -> Unit, onDismiss: () -> Unit) = ModalCard("manage_services_modal") {
    // The focus index runs from 0 to children.size, where children.size is the Done chip.
    val focusedIdx = remember { mutableIntStateOf(0) }
    val requester = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    Column(modifier = Modifier.focusRequester(requester).focusable().onPreviewKeyEvent(ManageServicesModalKeyHandler(children, onToggle, onDismiss, focusedIdx))) {
        Text(text = title, style = ZenvariaTypography.sectionTitle, color = textPrimary)
        LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
            // Rows are keyed by child id. LazyColumn needs unique keys, so children must not share
            // an id.
            items(children.size, key = ManageServicesModalItemKey({ _, child -> child.id }, children), contentType = ManageServicesModalItemContentType(children)) { index ->
                val child = children[index]
                // The label reads On when the child is not hidden. Toggling only sends the id, so
                // the label changes only when the caller passes updated children.
                SettingsChip("${child.title}: ${if (child.isHidden) "Off" else "On"}", true, { onToggle(child.id) }, focusedIdx.intValue == index,
                    Modifier.fillMaxWidth().padding(vertical = 4.dp))
            }
        }
        Spacer(Modifier.height(12.dp))
        // Done closes the card without any other action; each toggle has already been sent through
        // onToggle.
        SettingsChip("Done", true, onDismiss, focusedIdx.intValue == children.size, Modifier.fillMaxWidth())
    }
}
