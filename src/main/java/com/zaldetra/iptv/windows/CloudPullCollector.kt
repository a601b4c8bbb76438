package com.zaldetra.iptv.windows

import androidx.compose.runtime.MutableState
import com.zaldetra.iptv.windows.network.SessionManager

internal class CloudPullCollector(
    private val sessionManager: SessionManager,
    private val pullCounter: MutableState<Int>,
) {
    // Collects the shared flow forever; it never completes normally.
    suspend fun collectCloudPulls() {
        // Every event goes to a single SyncRefreshCollector that shares this pullCounter state.
        sessionManager.cloudPullEvent.collect(SyncRefreshCollector(pullCounter))
    }
}
