/*
 * Waits five seconds, then runs one update check through the update manager.
 */
package com.zaldetra.iptv.windows

import com.zaldetra.iptv.windows.update.UpdateManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class DelayedLaunchCoroutine(
    private val updateManager: UpdateManager
) {
    suspend fun invoke(scope: CoroutineScope) {
        // Cancelling the calling coroutine during this wait skips the check.
        delay(5000)
        updateManager.checkForUpdate()
    }
}
