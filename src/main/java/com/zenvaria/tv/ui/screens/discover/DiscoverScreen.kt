/*
 * Renders the discover screen as a full-screen box that shows a loading spinner, an error message
 * or a lazy column of category rows, with a top bar and an optional rule picker overlay drawn on
 * top. A preview key handler on the root box routes D-pad input between two zones, the top bar and
 * the rows. It mutates the local focusZone and topBarFocusIndex, which AppTopBar reads back only
 * to draw its highlight. Each row gets the shared focused-row and picker state holders, so a row
 * can report its own focus and open the picker. The key handler and the overlay then read those
 * holders. discoverScreenRestart re-enters DiscoverScreen with a captured set of arguments through
 * an explicit composer call.
 */
package com.zenvaria.tv.ui.screens.discover

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.tv.material3.Text
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.model.Profile
import com.zenvaria.tv.data.repository.EpiseerrPendingItem
import com.zenvaria.tv.ui.components.AppTopBar
import com.zenvaria.tv.ui.components.SidebarItem
import com.zenvaria.tv.ui.components.appTopBarContentTopInset
import com.zenvaria.tv.ui.components.topBarFocusedItem
import com.zenvaria.tv.ui.components.topBarMaxIndex
import com.zenvaria.tv.ui.components.topBarSelectedIndex
import com.zenvaria.tv.ui.screens.episeerr.RulePickerScreen
import com.zenvaria.tv.ui.screens.episeerr.RulePickerViewModel
import com.zenvaria.tv.ui.theme.XadarrTheme
import com.zenvaria.tv.ui.theme.pink
import com.zenvaria.tv.util.LocalDeviceType
import com.zenvaria.tv.util.LocalEpiseerrPendingIds
import com.zenvaria.tv.util.LocalFrigateConfigured
import kotlinx.coroutines.delay

/**
 * Discover screen - shows catalog categories as poster rows.
 */
@Composable
fun DiscoverScreen(
    viewModel: DiscoverViewModel = hiltViewModel(),
    currentProfile: Profile? = null,
    onNavigateToDetails: (MediaType, Int) -> Unit = { _, _ -> },
    onNavigateToCollection: (categoryKey: String) -> Unit = {},
    onNavigateToHome: () -> Unit = {},
    onNavigateToSearch: () -> Unit = {},
    onNavigateToTv: () -> Unit = {},
    onNavigateToCameras: () -> Unit = {},
    onNavigateToSettings: () -> Unit = {},
    onSwitchProfile: () -> Unit = {},
    onBack: () -> Unit = {}
) {
    // collectAsState recomposes the screen on each new uiState emission; the content branches
    // below choose between loading, error and rows from its isLoading, error and categories
    // fields.
    val uiState by viewModel.uiState.collectAsState()
    val isTouchDevice = LocalDeviceType.current.isTouchDevice()
    val frigateConfigured = LocalFrigateConfigured.current
    val hasProfile = currentProfile != null

    // Always start with categories focused (TopBar accessible via Up from first row if needed)
    var focusZone by remember { mutableStateOf(DiscoverFocusZone.ROWS) }
    // The Discover entry's position is only the starting value; every Up into the bar recomputes
    // it, so Left and Right always start from Discover.
    var topBarFocusIndex by remember {
        mutableIntStateOf(topBarSelectedIndex(SidebarItem.DISCOVER, hasProfile, frigateConfigured))
    }
    // Recomputed only when profile presence or Frigate configuration changes, because those decide
    // how many entries the bar has; Right stops at this index.
    val maxTopBarIndex = remember(hasProfile, frigateConfigured) { topBarMaxIndex(hasProfile, frigateConfigured) }
    // The root box holds focus while the top bar zone is active, since the bar gets only index
    // values and takes no focus here; key events still arrive through onPreviewKeyEvent.
    val rootFocusRequester = remember { FocusRequester() }

    // Focus root on mount so D-pad events reach our key handler
    LaunchedEffect(Unit) {
        // requestFocus throws if the requester is not yet attached to a node, and runCatching
        // drops that failure instead of crashing the first composition.
        runCatching { rootFocusRequester.requestFocus() }
    }

    // Down from the top bar sends focus here, to the LazyColumn's focus group, rather than to a
    // particular row.
    val contentFocusRequester = remember { FocusRequester() }
    // Passed into every row; it is requested after categories first load, so it must end up
    // attached to the first row.
    val firstRowFocusRequester = remember { FocusRequester() }
    // The row holding focus (set by each row as it gains focus), so a plain Up press reaches the
    // top bar only from row 0.
    val focusedRowIndexState = remember { mutableIntStateOf(0) }
    // Read inside the key lambda, this delegate gives the value at the moment of the key press,
    // not at composition time.
    val focusedRowIndex by focusedRowIndexState

    // Rule picker state: set when Episeerr button is clicked on a card
    val rulePickerItemState = remember { mutableStateOf<MediaItem?>(null) }
    // The raw state object goes to the rows so a card can set it; this delegate is read by the
    // Back handling and the overlay, and a non-null value shows the picker.
    var rulePickerItem by rulePickerItemState

    // BACK is handled by the key handler below, so the system back handler stays disabled.
    BackHandler(enabled = false) { onBack() }

    // Created above the content branches, so the scroll position is kept when the screen switches
    // between the loading and rows branches.
    val lazyColumnState = rememberLazyListState()

    // Grab focus on first category row when data loads
    val hasCategoriesEarly = uiState.categories.isNotEmpty()
    // Keyed on a boolean, so this runs at start and again only when categories go from empty to
    // non-empty. The 300 ms delay gives the rows time to lay out and attach the requester. It is
    // skipped if the user already moved up to the top bar.
    LaunchedEffect(hasCategoriesEarly) {
        if (hasCategoriesEarly && focusZone == DiscoverFocusZone.ROWS) {
            delay(300)
            runCatching { firstRowFocusRequester.requestFocus() }
        }
    }

    // Handle D-pad navigation
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(XadarrTheme.colors.backgroundDark)
            .focusRequester(rootFocusRequester)
            .focusable()
            .onPreviewKeyEvent { keyEvent ->
                if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false

                // Returning false for a key lets the event reach the focused row, so ordinary
                // in-row and row-to-row movement keeps working.
                var handled = false
                when (keyEvent.key) {
                    // Back is consumed here on KeyDown, which is why the BackHandler above stays
                    // disabled; with the rule picker open it goes on to the picker, which closes.
                    Key.Back, Key.Escape -> if (rulePickerItem == null) { onBack(); handled = true }
                    // Up enters the bar from row 0, or from any row on an auto-repeat (repeatCount
                    // >= 1). For example, holding Up on row 3 jumps to the bar on the first
                    // repeat. A single press elsewhere stays unhandled, so focus moves up one row.
                    Key.DirectionUp -> when {
                        focusZone == DiscoverFocusZone.ROWS &&
                            (focusedRowIndex == 0 || keyEvent.nativeKeyEvent.repeatCount >= 1) -> {
                            focusZone = DiscoverFocusZone.TOPBAR
                            topBarFocusIndex = topBarSelectedIndex(
                                SidebarItem.DISCOVER,
                                hasProfile,
                                frigateConfigured
                            )
                            // Pulls focus off the row back to the root box, so later Left, Right
                            // and Enter presses are not taken by a card.
                            runCatching { rootFocusRequester.requestFocus() }
                            handled = true
                        }
                        else -> handled = false
                    }
                    // Only the top bar zone consumes Down; in the rows zone it falls through for
                    // normal downward movement.
                    Key.DirectionDown -> when (focusZone) {
                        DiscoverFocusZone.TOPBAR -> {
                            focusZone = DiscoverFocusZone.ROWS
                            runCatching { contentFocusRequester.requestFocus() }
                            handled = true
                        }
                        else -> handled = false
                    }
                    // Left and Right only move the highlight index within 0..maxTopBarIndex and
                    // never move real focus; in the rows zone they stay unhandled.
                    Key.DirectionLeft -> {
                        if (focusZone == DiscoverFocusZone.TOPBAR && topBarFocusIndex > 0) {
                            topBarFocusIndex--
                            handled = true
                        }
                    }
                    Key.DirectionRight -> {
                        if (focusZone == DiscoverFocusZone.TOPBAR && topBarFocusIndex < maxTopBarIndex) {
                            topBarFocusIndex++
                            handled = true
                        }
                    }
                    // topBarFocusedItem maps the index to an entry, and null stands for the
                    // profile entry. Choosing Discover does nothing but is still consumed.
                    Key.Enter, Key.DirectionCenter -> {
                        if (focusZone == DiscoverFocusZone.TOPBAR) {
                            when (topBarFocusedItem(topBarFocusIndex, hasProfile, frigateConfigured)) {
                                null -> onSwitchProfile()
                                SidebarItem.HOME -> onNavigateToHome()
                                SidebarItem.SEARCH -> onNavigateToSearch()
                                SidebarItem.DISCOVER -> {}
                                SidebarItem.TV -> onNavigateToTv()
                                SidebarItem.CAMERAS -> onNavigateToCameras()
                                SidebarItem.SETTINGS -> onNavigateToSettings()
                            }
                            handled = true
                        }
                    }
                }
                handled
            }
    ) {
        // Content area
        when {
            // Loading takes precedence over everything else.
            uiState.isLoading -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = appTopBarContentTopInset),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = pink)
                }
            }
            // An error replaces the content only when there are no categories, so rows already
            // loaded stay visible alongside a later error.
            uiState.error != null && uiState.categories.isEmpty() -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = appTopBarContentTopInset + 32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The branch condition has already checked that error is non-null before this
                    // read.
                    Text(
                        text = uiState.error!!,
                        fontSize = 14.sp,
                        color = Color.White.copy(alpha = 0.5f),
                        modifier = Modifier.padding(horizontal = 48.dp)
                    )
                }
            }
            else -> {
                // Discover rows layout - with top padding for content
                val episeerrPendingIds = LocalEpiseerrPendingIds.current
                // focusGroup lets the column act as one target for contentFocusRequester while
                // focus search still moves between the rows inside it. The 200 dp bottom padding
                // lets the last row scroll up from the screen's bottom edge.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = appTopBarContentTopInset)
                        .focusRequester(contentFocusRequester)
                        .focusGroup(),
                    state = lazyColumnState,
                    contentPadding = PaddingValues(
                        start = 0.dp,
                        top = 8.dp,
                        end = 0.dp,
                        bottom = 200.dp
                    ),
                ) {
                    // category.id is the key, so a row's state follows its category when the list
                    // reorders; LazyColumn throws on duplicate keys, so ids must be unique.
                    itemsIndexed(
                        items = uiState.categories,
                        key = { _, category -> category.id }
                    ) { index, _ ->
                        val rowItem = remember(uiState.categories, episeerrPendingIds, onNavigateToCollection, onNavigateToDetails) {
                            // Rebuilt only when the category list, pending ids or navigation
                            // callbacks change; the state holders and requester passed in are
                            // remembered once, so they keep their identity across rebuilds.
                            DiscoverRowItem(
                                uiState.categories, focusedRowIndexState, firstRowFocusRequester, episeerrPendingIds,
                                onNavigateToCollection, onNavigateToDetails, rulePickerItemState,
                            )
                        }
                        // RowItem is called in the DiscoverRowItem receiver scope with this row's
                        // position, which rows use to report themselves as focused.
                        with(rowItem) { RowItem(index) }
                    }
                }
            }
        }

        // Top bar, hidden on touch devices
        if (!isTouchDevice) {
            // The bar gets focus only as plain values; focusedIndex is -1 while the rows zone is
            // active, so no entry is highlighted.
            AppTopBar(
                selectedItem = SidebarItem.DISCOVER,
                isSidebarFocused = focusZone == DiscoverFocusZone.TOPBAR,
                focusedIndex = if (focusZone == DiscoverFocusZone.TOPBAR) topBarFocusIndex else -1,
                profile = currentProfile
            )
        }

        // Episeerr rule picker overlay
        rulePickerItem?.let { pickerItem ->
            val rulePickerVm: RulePickerViewModel = hiltViewModel()
            // The sync server and Episeerr URLs are collected from the picker's view model and
            // passed straight into RulePickerScreen.
            val syncUrl by rulePickerVm.syncServerUrl.collectAsState()
            val episeerrUrl by rulePickerVm.episeerrUrl.collectAsState()
            // Builds the pending item from the card: the media id fills two string fields and a
            // blank image becomes null. Closing the picker and adding a rule both clear
            // rulePickerItem, which removes the overlay and lets Back reach onBack again.
            RulePickerScreen(
                item = EpiseerrPendingItem(
                    pickerItem.id.toString(),
                    null,
                    pickerItem.title,
                    pickerItem.id.toString(),
                    null,
                    pickerItem.image.ifBlank { null }
                ),
                episeerrRepository = rulePickerVm.episeerrRepository,
                syncServerUrl = syncUrl,
                episeerrUrl = episeerrUrl,
                onClose = { rulePickerItem = null },
                onAdded = { rulePickerItem = null }
            )
        }
    }
}

/**
 * Runs [DiscoverScreen] with the arguments a compiled restart of it captured. The masks are Compose's
 * bookkeeping for a compiled call; a call written in source derives them again.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun discoverScreenRestart(
    viewModel: DiscoverViewModel, currentProfile: Profile?, onNavigateToDetails: (MediaType, Int) -> Unit,
    onNavigateToCollection: (String) -> Unit, onNavigateToHome: () -> Unit, onNavigateToSearch: () -> Unit,
    onNavigateToTv: () -> Unit, onNavigateToCameras: () -> Unit, onNavigateToSettings: () -> Unit,
    onSwitchProfile: () -> Unit, onBack: () -> Unit, changed: Int, changed1: Int, defaults: Int, composer: Composer, force: Int,
): Any? {
    // The call is wrapped in a composable lambda, which is then invoked directly with the supplied
    // composer and force value as its two arguments.
    val content: @Composable () -> Unit = {
        DiscoverScreen(
            viewModel, currentProfile, onNavigateToDetails, onNavigateToCollection, onNavigateToHome, onNavigateToSearch,
            onNavigateToTv, onNavigateToCameras, onNavigateToSettings, onSwitchProfile, onBack,
        )
    }
    (content as Function2<Composer, Int, Any?>).invoke(composer, force)
    // The result of the invocation is discarded and Unit is returned.
    return Unit
}
