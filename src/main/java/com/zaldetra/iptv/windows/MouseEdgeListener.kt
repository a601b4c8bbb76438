/*
 * Shows a hover flag as soon as the pointer reaches the window's top edge. It clears the flag
 * through a single delayed job once the pointer moves well below that edge.
 */
package com.zaldetra.iptv.windows

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter

class MouseEdgeListener(
    private val hovering: MutableState<Boolean>,
    private val hideJob: MutableState<Job?>,
    private val scope: CoroutineScope,
) : MouseMotionAdapter() {

    // Near the top edge shows immediately; moving well below hides after a delay.
    override fun mouseMoved(e: MouseEvent) {
        // The test is y < 5 px. A pending hide is cancelled, so returning to the edge keeps the
        // flag on.
        if (e.y < 5) {
            hovering.value = true
            hideJob.value?.cancel()
            hideJob.value = null
            return
        }
        // For y from 5 to 50 inclusive, nothing changes, so small moves near the top neither show
        // nor hide.
        if (e.y > 50) {
            val job = hideJob.value
            // An active timer is not restarted, so the hide comes 1500 ms after the first move
            // below 50 px, not after the last one.
            if (job == null || !job.isActive) {
                hideJob.value = scope.launch {
                    delay(1500L)
                    hovering.value = false
                }
            }
        }
    }
}
