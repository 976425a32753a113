/*
 * Turns each update status into home screen state: whether the update banner is hidden and whether
 * the update dialog opens on its own. The previous status lives in a reference shared across
 * emissions. Because of that, the dialog auto-opens only on a transition into UpdateAvailable, not
 * on repeated UpdateAvailable emissions.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.updater.UpdateStatus
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

internal class UpdateStatusCollector<T>(
    private val viewModel: HomeViewModel,
    private val previousStatus: Ref.ObjectRef<UpdateStatus>,
) : FlowCollector<UpdateStatus> {
    override suspend fun emit(status: UpdateStatus) {
        val isUpdateActive =
            status is com.zenvaria.tv.updater.UpdateStatus.UpdateAvailable ||
                status is com.zenvaria.tv.updater.UpdateStatus.ReadyToInstall ||
                status is com.zenvaria.tv.updater.UpdateStatus.Downloading
        // True when the offered update tag was ignored, either persisted or for this session
        val isIgnoredTag =
            if (status is com.zenvaria.tv.updater.UpdateStatus.UpdateAvailable) {
                // Takes one value from the persisted preference, so each UpdateAvailable emission
                // suspends for a single read.
                val persistedIgnored = viewModel.updatePreferences.ignoredTag.first()
                persistedIgnored == status.update.tag ||
                    viewModel.updateStatusManager.getSessionIgnoredTag() == status.update.tag
            } else {
                false
            }
        val autoOpenToShow = status is com.zenvaria.tv.updater.UpdateStatus.UpdateAvailable &&
            previousStatus.element !is com.zenvaria.tv.updater.UpdateStatus.UpdateAvailable &&
            !isIgnoredTag

        viewModel._uiState.value = viewModel._uiState.value.copy(
            appUpdateStatus = status,
            showAppUpdateDialog = if (autoOpenToShow) true else viewModel._uiState.value.showAppUpdateDialog,
            updateBannerHidden = !isUpdateActive || isIgnoredTag,
        )
        // Stored last so that, on the next emission, the transition check sees this status as the
        // prior one.
        previousStatus.element = status
    }
}
