package com.zaldetra.iptv.windows.ui.tvarchive

import androidx.compose.runtime.DisposableEffectResult
import com.zaldetra.iptv.windows.player.VlcjPlayerManager

/**
 * Effect result whose disposal releases the mini player passed in.
 */
class MiniPlayerDisposable(
    private val miniPlayer: VlcjPlayerManager,
) : DisposableEffectResult {
    override fun dispose() {
        // Release the mini player when the effect is disposed.
        miniPlayer.release()
    }
}
