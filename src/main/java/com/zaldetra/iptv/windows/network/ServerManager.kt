/*
 * Picks the base URL that each Xtream call uses. candidates() rebuilds the ordered list on each
 * call, and executeWithFailover always walks it from the top rather than from the recorded server.
 * Whichever server first succeeds is recorded.
 */
package com.zaldetra.iptv.windows.network

import com.zaldetra.iptv.windows.config.ServerConfig
import com.zaldetra.iptv.windows.data.repository.CredentialsManager
import kotlinx.coroutines.CancellationException

/**
 * Runs Xtream calls against the candidate servers in turn: the forced DNS, the stored session's
 * server, the cloud DNS list, then [ServerConfig.API_SERVERS]. The server that answered is kept.
 */
class ServerManager(private val credentialsManager: CredentialsManager) {

    @Volatile
    private var currentServer: String? = null

    /**
     * Example: a forced DNS of "h/" and a session server of "h" both trim to "h", and distinct
     * keeps one. A null forced DNS or session is dropped by listOfNotNull.
     */
    private fun candidates(): List<String> =
        (listOfNotNull(credentialsManager.getForcedDns(), credentialsManager.getSession()?.serverUrl) +
            credentialsManager.getCloudDnsList() + ServerConfig.API_SERVERS)
            .map { it.trimEnd('/') }
            .filter { it.isNotBlank() }
            .distinct()

    /**
     * Before any success this returns the first candidate; with no candidates at all, first()
     * throws NoSuchElementException.
     */
    fun getCurrentServer(): String = currentServer ?: candidates().first()

    suspend fun <T> executeWithFailover(block: suspend (baseUrl: String) -> T): T {
        var lastError: Exception? = null
        for (server in candidates()) {
            try {
                val result = block(server)
                currentServer = server
                return result
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                System.err.println("[SERVER] $server failed: ${e.message}")
                lastError = e
            }
        }
        throw lastError ?: IllegalStateException("No server configured")
    }
}
