/*
 * Re-authenticates the saved session through the server manager, then stores the returned expiry
 * and status along with the current server. After that it recomputes the subscription state shown.
 * Any exception during the refresh is swallowed, so the state is still recomputed from
 * credentialsManager.
 */
package com.zaldetra.iptv.windows.ui.main

import androidx.compose.runtime.MutableState

import com.zaldetra.iptv.windows.data.repository.CredentialsManager
import com.zaldetra.iptv.windows.network.ServerManager
import com.zaldetra.iptv.windows.network.XtreamApiService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshSubscription(
    credentialsManager: CredentialsManager,
    serverManager: ServerManager,
    apiService: XtreamApiService,
    subscriptionState: MutableState<SubscriptionState>
) {
    try {
        val session = credentialsManager.getSession()
        // With no saved session, nothing is fetched and only the recompute below runs.
        if (session != null) {
            withContext(Dispatchers.IO) {
                val authResponse = serverManager.executeWithFailover { server ->
                    apiService.authenticate(server, session.username, session.password)
                }
                val newExpDate = authResponse.userInfo.expDate
                // A missing status in the reply keeps the saved one, while expiry is always
                // replaced by the reply's value.
                val newStatus = authResponse.userInfo.status ?: session.status
                val activeServer = serverManager.getCurrentServer()
                credentialsManager.saveSession(
                    session.copy(
                        serverUrl = activeServer,
                        expDate = newExpDate,
                        status = newStatus
                    )
                )
            }
        }
    } catch (_: Exception) {
        // Silently fail -- keep showing current data
    }

    // Recompute regardless of whether the refresh succeeded
    subscriptionState.value = computeSubscriptionState(credentialsManager)
}
