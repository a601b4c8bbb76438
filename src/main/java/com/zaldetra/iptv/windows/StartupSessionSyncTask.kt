/*
 * Runs the startup session sync and swallows any failure. It publishes a message only when the
 * result is Blocked, and other results leave syncMessage as it was.
 */
package com.zaldetra.iptv.windows

import androidx.compose.runtime.MutableState
import com.zaldetra.iptv.windows.network.SessionManager
import com.zaldetra.iptv.windows.network.SessionSyncResult

internal class StartupSessionSyncTask(
    private val sessionManager: SessionManager,
    private val syncMessage: MutableState<String?>
) {
    suspend fun sync() {
        runCatching { sessionManager.syncOnStartup() }
            .getOrNull()
            ?.let { result ->
                if (result is SessionSyncResult.Blocked) {
                    syncMessage.value = result.message
                }
            }
    }
}
