/*
 * Stops the shared player when the owning DisposableEffect leaves composition or restarts with new
 * keys.
 */
package com.zaldetra.iptv.windows.ui.radio

import androidx.compose.runtime.DisposableEffectResult

import com.zaldetra.iptv.windows.player.VlcjPlayerManager

class PlayerDisposable(private val playerManager: VlcjPlayerManager) : DisposableEffectResult {
    override fun dispose() {
        playerManager.stop()
    }
}
