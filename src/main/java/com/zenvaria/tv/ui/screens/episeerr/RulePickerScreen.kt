/*
 * Shows a modal list of Episeerr rules for one pending item and assigns the rule the user picks.
 * The public composable builds RulePickerScreenContentLambda, which calls RulePickerScreenContent,
 * which in turn invokes the real content with the current composer. The content loads the rules,
 * moves focus to the list once rules arrive, tracks the focused row as an index and, on a click,
 * locks the rows and launches assignRuleAndReport in a remembered scope. Back and the dismiss key
 * both call onClose, and a last entry opens the Episeerr web address, falling back to the sync
 * server address.
 */
package com.zenvaria.tv.ui.screens.episeerr

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.zenvaria.tv.data.repository.EpiseerrPendingItem
import com.zenvaria.tv.data.repository.EpiseerrRepository
import com.zenvaria.tv.data.repository.EpiseerrRule
import com.zenvaria.tv.ui.components.DismissKeyHandler
import com.zenvaria.tv.ui.focus.xadarrDpadFocusGroup
import com.zenvaria.tv.ui.skin.resolveFocusBorderColor
import com.zenvaria.tv.ui.theme.backgroundElevated
import com.zenvaria.tv.ui.theme.textPrimary
import com.zenvaria.tv.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * Overlay that assigns an Episeerr rule to a pending request: the rules, then an entry that opens
 * the Episeerr web UI. [onAdded] runs once a rule is assigned, [onClose] on Back.
 */
@Composable
fun RulePickerScreen(
    item: EpiseerrPendingItem,
    episeerrRepository: EpiseerrRepository,
    syncServerUrl: String,
    episeerrUrl: String,
    onClose: () -> Unit,
    onAdded: () -> Unit,
) {
    // Both masks are zero, and the lambda runs at once with the current composer instead of being
    // stored.
    RulePickerScreenContentLambda(item, episeerrRepository, syncServerUrl, episeerrUrl, onClose, onAdded, 0, 0)
        .invoke(currentComposer, 0)
}

/** The compiled call form of [RulePickerContent] that [RulePickerScreenContentLambda] makes; the masks are Compose's bookkeeping. */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun RulePickerScreenContent(
    item: EpiseerrPendingItem,
    repository: EpiseerrRepository,
    syncServerUrl: String,
    episeerrUrl: String,
    onClose: () -> Unit,
    onAdded: () -> Unit,
    changed: Int,
    default: Int,
    composer: Composer,
    force: Int,
) {
    // The cast relies on a composable lambda with no parameters being callable as a function of a
    // Composer and an int of change flags.
    val content: @Composable () -> Unit = { RulePickerContent(item, repository, syncServerUrl, episeerrUrl, onClose, onAdded) }
    (content as Function2<Composer, Int, Any?>).invoke(composer, force)
}

@Composable
private fun RulePickerContent(
    item: EpiseerrPendingItem,
    repository: EpiseerrRepository,
    syncServerUrl: String,
    episeerrUrl: String,
    onClose: () -> Unit,
    onAdded: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Until getRules returns, the list is empty and only the web entry is shown.
    val rules = remember { mutableStateOf<List<EpiseerrRule>>(emptyList()) }
    // Starts at 0 and is updated by each row's focus listener; it only decides which row is drawn
    // highlighted.
    val focusedIndex = remember { mutableIntStateOf(0) }
    val assignResult = remember { mutableStateOf<String?>(null) }
    // Set to true before the assignment is launched, which disables every rule row; it is handed
    // to assignRuleAndReport together with assignResult.
    val isAssigning = remember { mutableStateOf(false) }
    val listFocus = remember { FocusRequester() }
    // Keyed on the repository, so the rules are fetched again only when a different repository is
    // passed.
    LaunchedEffect(repository) { rules.value = repository.getRules() }
    // The key is a boolean, so this runs on first composition and again when the rules go from
    // empty to non-empty; runCatching absorbs a focus request that fails.
    LaunchedEffect(rules.value.isNotEmpty()) { runCatching { listFocus.requestFocus() } }
    BackHandler(onBack = onClose)
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f)).testTag("rule_picker").onKeyEvent(DismissKeyHandler(onClose)), contentAlignment = Alignment.Center) {
        Column(Modifier.width(520.dp).background(Color(0xFF111111), RoundedCornerShape(16.dp)).padding(24.dp)) {
            Text(item.title, color = textPrimary, fontSize = 20.sp)
            Text("Choose a rule", color = textSecondary, fontSize = 14.sp, modifier = Modifier.padding(bottom = 12.dp))
            assignResult.value?.let { Text(it, color = textPrimary, fontSize = 16.sp, modifier = Modifier.padding(bottom = 8.dp)) }
            val ruleList = rules.value
            // keyOf gives each index the name of its rule.
            val keyOf = RulePickerItemKeyLambda({ _, rule -> rule.name }, ruleList)
            LazyColumn(Modifier.focusRequester(listFocus).xadarrDpadFocusGroup()) {
                // When keyOf returns null, the index itself serves as the item key.
                items(ruleList.size, key = { keyOf(it) ?: it }, contentType = RulePickerItemTypeLambda(ruleList)) { index ->
                    val rule = ruleList[index]
                    val isFocused = focusedIndex.intValue == index
                    // The highlight and border come from focusedIndex, not from this row's own
                    // focus state.
                    Box(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(10.dp))
                            .background(if (isFocused) Color.White.copy(alpha = 0.12f) else backgroundElevated)
                            .then(if (isFocused) Modifier.border(2.dp, resolveFocusBorderColor(textSecondary), RoundedCornerShape(10.dp)) else Modifier)
                            .onFocusChanged(FocusedIndexListener(index, focusedIndex))
                            .clickable(enabled = !isAssigning.value) {
                                isAssigning.value = true
                                // The click captures this row's rule, and the coroutine outlives
                                // the click but not the composition.
                                scope.launch { assignRuleAndReport(repository, item, rule, onAdded, assignResult, isAssigning) }
                            }
                            .focusable()
                            .padding(horizontal = 20.dp, vertical = 14.dp),
                    ) { Text(rule.displayName, color = textPrimary, fontSize = 16.sp) }
                }
                item {
                    // A blank Episeerr URL falls back to the sync server URL; if both are blank,
                    // the entry cannot be clicked.
                    val webUi = episeerrUrl.ifBlank { syncServerUrl }
                    Box(Modifier.clickable(enabled = webUi.isNotBlank()) {
                        // NEW_TASK is added because the intent starts from a context; if no
                        // activity can handle the URI, runCatching swallows the error and the
                        // click does nothing.
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webUi)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    }) { AdvancedItemContent(backgroundElevated, textSecondary, focusedIndex, rules)(this@item) }
                }
            }
        }
    }
}
