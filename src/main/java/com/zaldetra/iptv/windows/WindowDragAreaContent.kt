/*
 * Puts the fullscreen title bar inside a draggable region of the window, so pressing and dragging
 * the bar moves the window. Through the bar, close goes to releaseAndExit, minimize sets the
 * window state and the third action turns fullscreen off.
 */
package com.zaldetra.iptv.windows

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.WindowState
import com.zaldetra.iptv.windows.player.VlcjPlayerManager
import java.util.concurrent.atomic.AtomicBoolean

internal class WindowDragAreaContent(
    private val windowScope: WindowScope,
    private val exitRequested: AtomicBoolean,
    private val applicationScope: ApplicationScope,
    private val playerManager: VlcjPlayerManager,
    private val windowState: WindowState,
    private val fullscreenState: MutableState<Boolean>,
) {
    @Composable
    fun invoke(scope: AnimatedVisibilityScope) {
        // fillMaxWidth makes the whole width of the window drag it. A new FullscreenTitleBar is
        // built on each composition from the same five values.
        windowScope.WindowDraggableArea(
            modifier = Modifier.fillMaxWidth(),
            content = {
                FullscreenTitleBar(exitRequested, applicationScope, playerManager, windowState, fullscreenState).invoke()
            },
        )
    }
}
