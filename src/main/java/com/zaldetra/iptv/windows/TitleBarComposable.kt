package com.zaldetra.iptv.windows

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState

import com.zaldetra.iptv.windows.ui.chrome.TitleBarContent

import java.util.concurrent.atomic.AtomicBoolean

@Composable
fun TitleBarComposable(
    closingFlag: AtomicBoolean,
    applicationScope: ApplicationScope,
    playerManager: com.zaldetra.iptv.windows.player.VlcjPlayerManager,
    windowState: WindowState,
    fullscreenState: MutableState<Boolean>
) {
    // Close goes through exitApplication with the closing flag and player manager rather than
    // closing only the window. Minimize goes through WindowState.
    TitleBarContent(
        false,
        onClose = { MainWindowContent.exitApplication(closingFlag, applicationScope, playerManager) },
        onMinimize = { windowState.isMinimized = true },
        onToggleFullscreen = { fullscreenState.value = true }
    )
}
