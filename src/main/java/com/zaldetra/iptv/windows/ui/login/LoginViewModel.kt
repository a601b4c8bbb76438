/*
 * Drives the login screen from one login call to a final state exposed as a StateFlow. Blank input
 * is rejected on the caller's thread. Otherwise the state becomes Loading and a coroutine
 * authenticates through the server manager's failover. The returned account info is then sorted
 * into bad credentials, expired, inactive or accepted. An accepted login saves the session and,
 * under Syncing, syncs it with the session manager, where only a Blocked result clears the saved
 * session again. Network exceptions become user-facing error messages.
 */
package com.zaldetra.iptv.windows.ui.login

import com.zaldetra.iptv.windows.data.model.UserSession
import com.zaldetra.iptv.windows.data.repository.CredentialsManager
import com.zaldetra.iptv.windows.network.LogManager
import com.zaldetra.iptv.windows.network.ServerManager
import com.zaldetra.iptv.windows.network.SessionManager
import com.zaldetra.iptv.windows.network.SessionSyncResult
import com.zaldetra.iptv.windows.network.XtreamApiService

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoginViewModel(
    private val apiService: XtreamApiService,
    private val credentialsManager: CredentialsManager,
    private val serverManager: ServerManager,
    private val sessionManager: SessionManager
) {

    /**
     * SupervisorJob keeps the scope usable after a failed child, and IO suits the blocking network
     * and storage calls.
     */
    private val scope      = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _uiState   = MutableStateFlow<LoginUiState>(LoginUiState.Idle)
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    fun login(username: String, password: String) {
        // isBlank also rejects whitespace-only input, which would otherwise be trimmed to empty
        // before reaching the server.
        if (username.isBlank() || password.isBlank()) {
            _uiState.value = LoginUiState.Error("Completează username și parola")
            return
        }

        // Set before launch so observers see Loading at once, without waiting for the coroutine to
        // start.
        _uiState.value = LoginUiState.Loading

        scope.launch {
            try {
                // The lambda is handed a base URL by the server manager, and the credentials are
                // trimmed exactly as they are later saved.
                val response = serverManager.executeWithFailover { baseUrl ->
                    apiService.authenticate(baseUrl, username.trim(), password.trim())
                }

                val info = response.userInfo
                when {
                    // Checked first, so a wrong password reports bad credentials even when the
                    // status would say Expired.
                    info.auth != 1 -> {
                        LogManager.loginFail("bad_credentials")
                        _uiState.value = LoginUiState.Error("Username sau parolă incorecte")
                    }
                    info.status == "Expired" -> {
                        LogManager.loginFail("expired")
                        _uiState.value = LoginUiState.Expired
                    }
                    // A null status is treated as active: "Banned" ends here as an error, while
                    // null reaches the else branch and is saved as "Active".
                    info.status != null && info.status != "Active" -> {
                        _uiState.value = LoginUiState.Error("Cont inactiv (status: ${info.status})")
                    }
                    else -> {
                        // Read after the failover call, so the session stores whichever server the
                        // manager holds at that point.
                        val currentServer = serverManager.getCurrentServer()
                        val session = UserSession(
                            serverUrl      = currentServer,
                            username       = username.trim(),
                            password       = password.trim(),
                            expDate        = info.expDate,
                            status         = info.status ?: "Active",
                            maxConnections = info.maxConnections
                        )
                        // Saved before syncing, which is why a Blocked result must clear it again
                        // below.
                        credentialsManager.saveSession(session)
                        LogManager.loginOk(currentServer)

                        // Sync the session with the server; a Blocked result undoes the login
                        _uiState.value = LoginUiState.Syncing
                        try {
                            val syncResult = sessionManager.syncAfterLogin(
                                username.trim(), password.trim(), currentServer
                            )
                            // Only Blocked undoes the login; any other result, or an exception
                            // from the sync, falls through to Success.
                            if (syncResult is SessionSyncResult.Blocked) {
                                LogManager.blocked(syncResult.message)
                                credentialsManager.clearSession()
                                _uiState.value = LoginUiState.Error(syncResult.message)
                                return@launch
                            }
                        } catch (e: CancellationException) {
                            // Rethrown so cancel() really stops the coroutine instead of the
                            // generic catch swallowing it.
                            throw e
                        } catch (_: Exception) { /* sync failure is non-fatal */ }

                        _uiState.value = LoginUiState.Success(session)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                LogManager.error("login: ${e.message}")
                // UnknownHostException and every unlisted exception get the same message, so only
                // timeouts and refused connections are told apart.
                val msg = when (e) {
                    is UnknownHostException            -> "Nu s-a putut conecta la server"
                    is java.net.SocketTimeoutException -> "Conexiunea a expirat"
                    is java.net.ConnectException       -> "Serverul nu răspunde"
                    else -> "Nu s-a putut conecta la server"
                }
                _uiState.value = LoginUiState.Error(msg)
            }
        }
    }

    fun resetState() { _uiState.value = LoginUiState.Idle }
    /**
     * cancelChildren stops running logins but leaves the scope alive for later login calls, and
     * the state returns to Idle at once.
     */
    fun cancel() { scope.coroutineContext.cancelChildren(); _uiState.value = LoginUiState.Idle }
}
