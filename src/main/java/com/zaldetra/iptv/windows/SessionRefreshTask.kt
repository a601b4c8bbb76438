/*
 * Re-authenticates the stored session through the failover server list, then saves the refreshed
 * expiry, status and server. Without a stored session it does nothing.
 */
package com.zaldetra.iptv.windows

import com.zaldetra.iptv.windows.data.repository.CredentialsManager
import com.zaldetra.iptv.windows.network.ServerManager
import com.zaldetra.iptv.windows.network.XtreamApiService

internal class SessionRefreshTask(
    private val credentials: CredentialsManager,
    private val serverManager: ServerManager,
    private val xtreamService: XtreamApiService
) {
    suspend fun refreshSession() {
        try {
            val session = credentials.getSession() ?: return
            val authResponse = serverManager.executeWithFailover { baseUrl ->
                XtreamAuthLambda(xtreamService, session, baseUrl)
            }
            credentials.saveSession(
                session.copy(
                    serverUrl = serverManager.getCurrentServer(),
                    expDate = authResponse.userInfo.expDate,
                    status = authResponse.userInfo.status ?: session.status
                )
            )
        } catch (e: Exception) {
            // A failed refresh leaves the stored session unchanged
        }
    }
}
