/*
 * Starts the session manager's periodic sync, suspending for as long as that call does.
 */
package com.zaldetra.iptv.windows

import com.zaldetra.iptv.windows.network.SessionManager

internal class PeriodicSyncStarter(
    private val sessionManager: SessionManager
) {
    suspend fun start() {
        sessionManager.startPeriodicSync()
    }
}
