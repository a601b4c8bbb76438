/*
 * Copies the shared fullscreen flag onto the window's placement once per call.
 */
package com.zaldetra.iptv.windows

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.CoroutineScope

internal class FullscreenPlacementCoroutine(
    private val windowState: WindowState,
    private val fullscreenState: MutableState<Boolean>
) {
    suspend fun invoke(scope: CoroutineScope) {
        // False picks Floating, so leaving fullscreen never restores a maximized placement.
        windowState.placement = if (fullscreenState.value)
            WindowPlacement.Fullscreen
        else
            WindowPlacement.Floating
    }
}
