/*
 * Lists every state the login screen can show: idle, loading, syncing, and the final success,
 * error or expiry.
 */
package com.zaldetra.iptv.windows.ui.login

import com.zaldetra.iptv.windows.data.model.UserSession

sealed class LoginUiState {
    object Idle : LoginUiState()
    object Loading : LoginUiState()
    object Syncing : LoginUiState()
    data class Success(val session: UserSession) : LoginUiState()
    data class Error(val message: String) : LoginUiState()
    object Expired : LoginUiState()
}
