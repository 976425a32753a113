/*
 * Returns to Home each time the emitted count rises above the highest value recorded in the shared
 * IntRef; equal or lower counts change nothing.
 */
package com.zenvaria.tv

import androidx.navigation.NavHostController
import com.zenvaria.tv.navigation.Screen
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class ZenvariaAppSeenCountCollector(
    private val seen: Ref.IntRef,
    private val navController: NavHostController,
) : FlowCollector<Int> {
    override suspend fun emit(count: Int) {
        if (count > seen.element) {
            seen.element = count
            navController.navigate(Screen.Home.route) {
                // Non-inclusive, so screens above Home are popped while Home itself stays.
                popUpTo(Screen.Home.route) { inclusive = false }
                launchSingleTop = true
            }
        }
    }
}
