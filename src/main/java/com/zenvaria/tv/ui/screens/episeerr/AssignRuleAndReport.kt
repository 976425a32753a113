/*
 * Assigns a rule to a pending item through the repository, puts the outcome message into
 * assignResult and clears isAssigning afterwards. On success it waits 800 ms so the confirmation
 * stays visible before onRuleAssigned runs.
 */
package com.zenvaria.tv.ui.screens.episeerr

import androidx.compose.runtime.MutableState
import com.zenvaria.tv.data.repository.EpiseerrPendingItem
import com.zenvaria.tv.data.repository.EpiseerrRepository
import com.zenvaria.tv.data.repository.EpiseerrRule
import kotlinx.coroutines.delay

internal suspend fun assignRuleAndReport(
    repository: EpiseerrRepository,
    pendingItem: EpiseerrPendingItem,
    rule: EpiseerrRule,
    onRuleAssigned: () -> Unit,
    assignResult: MutableState<String?>,
    isAssigning: MutableState<Boolean>
) {
    val tmdbId = pendingItem.tmdbId ?: return
    val ok = repository.assignRule(tmdbId, rule.name)
    // The success text shows the rule's displayName, but the assignment uses its name.
    assignResult.value = if (ok) "✓ ${rule.displayName}" else "Assignment failed"
    if (!ok) {
        isAssigning.value = false
        return
    }
    delay(800)
    onRuleAssigned()
    isAssigning.value = false
}
