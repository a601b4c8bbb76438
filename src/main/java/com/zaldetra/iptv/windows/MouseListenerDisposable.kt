/*
 * Undoes MouseEdgeListener's effect on the window when the composition effect is disposed.
 */
package com.zaldetra.iptv.windows

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import kotlinx.coroutines.Job

class MouseListenerDisposable(
    private val windowScope: FrameWindowScope,
    private val mouseListener: MouseEdgeListener,
    private val hovering: MutableState<Boolean>,
    private val hideJob: MutableState<Job?>,
) : DisposableEffectResult {

    /**
     * The listener is removed first so no new hide job can start. Then the flag is reset and any
     * pending hide is cancelled.
     */
    override fun dispose() {
        windowScope.window.removeMouseMotionListener(mouseListener)
        hovering.value = false
        hideJob.value?.cancel()
    }
}
