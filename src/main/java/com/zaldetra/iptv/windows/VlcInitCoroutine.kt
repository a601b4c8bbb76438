/*
 * Prepares the VLC natives and then initializes the player's VLC, in that order.
 */
package com.zaldetra.iptv.windows

import com.zaldetra.iptv.windows.player.VlcNativesBootstrap
import com.zaldetra.iptv.windows.player.VlcjPlayerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class VlcInitCoroutine(
    private val playerManager: VlcjPlayerManager
) {
    suspend fun invoke(scope: CoroutineScope) {
        // Runs both calls on the IO dispatcher; invoke still suspends until both finish.
        withContext(Dispatchers.IO) {
            VlcNativesBootstrap.apply()
            playerManager.initVlc()
        }
    }
}
