package com.zaldetra.iptv.windows.ui.main

import androidx.compose.runtime.DisposableEffectResult

import com.zaldetra.iptv.windows.player.VlcjPlayerManager

/** Stops playback when the player area is disposed. */
internal class PlayerDisposeEffect(private val playerManager: VlcjPlayerManager) : DisposableEffectResult {
    /**
     * Returned from DisposableEffect, so stop runs when that effect leaves composition or its keys
     * change.
     */
    override fun dispose() = playerManager.stop()
}
