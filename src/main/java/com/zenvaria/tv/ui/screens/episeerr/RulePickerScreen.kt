package com.zenvaria.tv.ui.screens.episeerr

import androidx.compose.runtime.Composable
import com.zenvaria.tv.data.repository.EpiseerrPendingItem
import com.zenvaria.tv.data.repository.EpiseerrRepository

/** Minimal: the signature DiscoverScreen calls; the picker's content comes with the Episeerr screens. */
@Composable
fun RulePickerScreen(
    item: EpiseerrPendingItem,
    episeerrRepository: EpiseerrRepository,
    syncServerUrl: String,
    episeerrUrl: String,
    onClose: () -> Unit,
    onAdded: () -> Unit,
) = Unit
