/*
 * Counts flow emissions into a Compose state and ignores each value. Every emission logs the
 * change to stderr and raises the key by one, for example from 3 to 4.
 */
package com.zaldetra.iptv.windows

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class SyncRefreshCollector<T>(private val syncRefreshKey: MutableState<Int>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        System.err.println("[BMC-UI] cloudPullEvent received → syncRefreshKey=${syncRefreshKey.value} → ${syncRefreshKey.value + 1}")
        syncRefreshKey.value = syncRefreshKey.value + 1
    }
}
