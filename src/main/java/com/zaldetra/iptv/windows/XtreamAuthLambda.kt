package com.zaldetra.iptv.windows

import com.zaldetra.iptv.windows.data.model.UserSession

internal suspend fun XtreamAuthLambda(
    apiService: com.zaldetra.iptv.windows.network.XtreamApiService,
    session: UserSession,
    username: String,
): com.zaldetra.iptv.windows.data.model.XtreamAuthResponse {
    // Argument order matters: the separate username comes first, then the session's username and
    // password.
    return apiService.authenticate(
        username,
        session.username,
        session.password
    )
}
