package com.zaldetra.iptv.windows

import com.zaldetra.iptv.windows.data.model.UserSession

internal suspend fun XtreamAuthLambda(
    apiService: com.zaldetra.iptv.windows.network.XtreamApiService,
    session: UserSession,
    serverUrl: String,
): com.zaldetra.iptv.windows.data.model.XtreamAuthResponse {
    // Argument order matters: the server URL of this failover attempt comes first, then the
    // session's username and password.
    return apiService.authenticate(
        serverUrl,
        session.username,
        session.password
    )
}
