/*
 * Renders the pairing modal content inside a full-size, centering box and passes every stored
 * value through unchanged. Because it is a composable function of BoxScope, it can be supplied
 * wherever box content is expected. The BoxScope it receives is never used.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class CloudPairModalScrim(
    private val isMobile: Boolean,
    private val onDismiss: () -> Unit,
    private val onUseEmailPassword: () -> Unit,
    private val focusedIndex: MutableIntState,
    private val effectiveVerificationUrl: String,
    private val userCode: String,
    private val isWorking: Boolean,
) : @Composable (BoxScope) -> Unit {

    @Composable
    override fun invoke(scope: BoxScope) {
        // BoxWithConstraints fills its parent and centers its child, so the modal sits in the
        // middle whatever the parent's size.
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            CloudPairModalContent(
                isMobile = isMobile,
                onDismiss = onDismiss,
                onUseEmailPassword = onUseEmailPassword,
                focusedIndex = focusedIndex,
                verificationUrl = effectiveVerificationUrl,
                userCode = userCode,
                isWorking = isWorking,
            )
        }
    }
}
