/*
 * Cleanup that runs when the player screen leaves composition: it reports a watch event, saves the
 * last position for non-live streams, and then stops the player.
 */
package com.zaldetra.iptv.windows.ui.player

import androidx.compose.runtime.DisposableEffectResult
import com.zaldetra.iptv.windows.network.WatchEventManager
import com.zaldetra.iptv.windows.player.VlcjPlayerManager

class PlayerScreenDisposable(
    private val watchEventManager: WatchEventManager?,
    private val streamType: String?,
    private val title: String?,
    private val watchStartMs: Long,
    private val streamId: String?,
    private val isLive: Boolean,
    private val onProgressUpdate: ((positionMs: Long, durationMs: Long) -> Unit)?,
    private val playerManager: VlcjPlayerManager
) : DisposableEffectResult {

    override fun dispose() {
        // Report watch event if eligible
        watchEventManager?.reportIfEligible(streamType ?: "vod", title ?: "", watchStartMs, streamId ?: "")
        if (!isLive && onProgressUpdate != null) {
            val pos = playerManager.positionMs.value
            val dur = playerManager.durationMs.value
            // Nothing is saved unless both values are positive; for example, position 0 with
            // duration 5400000 is skipped.
            if (pos > 0 && dur > 0) onProgressUpdate.invoke(pos, dur)
        }
        playerManager.stop()
    }
}
