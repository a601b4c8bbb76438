/*
 * Removes the iconify and resize listeners from the frame when the effect is disposed, so they
 * stop reacting to events on that window.
 */
package com.zaldetra.iptv.windows

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

class WindowListenersDisposable(
    private val windowScope: FrameWindowScope,
    private val windowListener: IconifyListener,
    private val componentListener: ResizeValidator,
) : DisposableEffectResult {

    override fun dispose() {
        windowScope.window.removeWindowListener(windowListener)
        windowScope.window.removeComponentListener(componentListener)
    }
}
