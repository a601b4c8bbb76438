package com.zaldetra.iptv.windows

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState
import com.zaldetra.iptv.windows.player.VlcjPlayerManager
import com.zaldetra.iptv.windows.ui.chrome.TitleBarContent
import com.zaldetra.iptv.windows.ui.chrome.TitleBarBgOverlay
import java.util.concurrent.atomic.AtomicBoolean

internal class FullscreenTitleBar(
    private val exitRequested: AtomicBoolean,
    private val applicationScope: ApplicationScope,
    private val playerManager: VlcjPlayerManager,
    private val windowState: WindowState,
    private val fullscreenState: MutableState<Boolean>,
) {
    @Composable
    fun invoke() {
        // Close goes through the shared closeWindow path with the player manager. Minimize only
        // sets the window state. The third callback always leaves fullscreen and never toggles it.
        TitleBarContent(
            true,
            { releaseAndExit(exitRequested, applicationScope, playerManager) },
            { windowState.isMinimized = true },
            { fullscreenState.value = false },
            TitleBarBgOverlay,
        )
    }
}
