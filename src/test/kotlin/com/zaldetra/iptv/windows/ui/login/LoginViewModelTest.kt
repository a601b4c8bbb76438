/*
 * Runs LoginViewModel against a local Xtream server whose login reply is set per test, with that
 * server's address forced into CredentialsManager so logins go there. Each login starts the view
 * model and waits for the first state that is neither Loading nor Syncing, so the outcome seen is
 * the settled one. Koin starts with each test instance; after each test, tearDown clears the
 * session and the forced address, closes the server and stops Koin.
 */
package com.zaldetra.iptv.windows.ui.login

import com.sun.net.httpserver.HttpServer
import com.zaldetra.iptv.windows.TestXtreamServer
import com.zaldetra.iptv.windows.config.ActiveFlavor
import com.zaldetra.iptv.windows.data.repository.CredentialsManager
import com.zaldetra.iptv.windows.di.appModule
import java.net.InetSocketAddress
import java.net.URI
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/** LoginViewModel as the LOGIN screen builds it, against a local Xtream server (and a backend that blocks). */
class LoginViewModelTest {
    /**
     * JUnit builds one instance per test method, so Koin starts once per test, and tearDown stops
     * it so the next start does not find one running.
     */
    private val koin = startKoin { modules(appModule) }.koin
    private val credentials = koin.get<CredentialsManager>()
    private val xtream = TestXtreamServer()
    private val vm = LoginViewModel(koin.get(), credentials, koin.get(), koin.get())

    init {
        // Drops any session left over, then points logins at the local server.
        credentials.clearSession()
        credentials.saveForcedDns(xtream.url)
    }

    @AfterTest
    fun tearDown() {
        credentials.clearSession()
        credentials.saveForcedDns(null)
        xtream.close()
        stopKoin()
    }

    private fun userInfo(auth: Int, status: String) {
        xtream.actions["login"] = """{"user_info":{"auth":$auth,"status":"$status","exp_date":"1999999999","max_connections":"1"},"server_info":{}}"""
    }

    private fun login(user: String = "user", pass: String = "pass"): LoginUiState = runBlocking {
        vm.login(user, pass)
        // Loading and Syncing are in-between states; the first state that is neither is the
        // result.
        withTimeout(30_000) { vm.uiState.first { it !is LoginUiState.Loading && it !is LoginUiState.Syncing } }
    }

    @Test
    fun `blank fields, bad credentials, expired and inactive accounts are refused without a session`() {
        // A password of a single space is treated as blank.
        assertEquals(LoginUiState.Error("Completează username și parola"), login(pass = " "))
        userInfo(0, "Active")
        assertEquals(LoginUiState.Error("Username sau parolă incorecte"), login())
        userInfo(1, "Expired")
        assertEquals(LoginUiState.Expired, login())
        userInfo(1, "Banned")
        assertEquals(LoginUiState.Error("Cont inactiv (status: Banned)"), login())
        // None of the refused logins leaves a session behind.
        assertFalse(credentials.hasSession())
    }

    @Test
    fun `an unreachable server gives the connection message`() {
        // Loopback port 1 normally refuses connections, which gives the connection message.
        credentials.saveForcedDns("http://127.0.0.1:1")
        assertEquals(LoginUiState.Error("Serverul nu răspunde"), login())
    }

    @Test
    fun `a good login saves the session on the server that answered, its password sent unchanged`() {
        userInfo(1, "Active")
        // The username's surrounding spaces are trimmed, while the password, full of characters
        // that are special in URLs, must reach the server exactly as typed.
        val state = assertIs<LoginUiState.Success>(login(" user ", "p&ss #+%"))
        assertEquals(xtream.url, state.session.serverUrl)
        assertEquals("user", state.session.username)
        // single() also requires that just one login request reached this server.
        assertEquals("p&ss #+%", xtream.requests.single()["password"])
        assertEquals(state.session, credentials.getSession())
    }

    @Test
    fun `a blocked device undoes the login`() {
        userInfo(1, "Active")
        // A local server on the port of the flavour's backend URL answers 403 to every path; the
        // view model must turn that into the blocked-device error and drop the saved session.
        val backend = HttpServer.create(InetSocketAddress("127.0.0.1", URI(ActiveFlavor.backendUrl).port), 0).apply {
            // A length of -1 tells HttpServer to send no response body.
            createContext("/") { it.sendResponseHeaders(403, -1); it.close() }
            start()
        }
        try {
            assertEquals(LoginUiState.Error("Dispozitiv blocat de administrator"), login())
        } finally {
            // Stopped in finally so the port is freed even if the assertion fails.
            backend.stop(0)
        }
        assertFalse(credentials.hasSession())
    }
}
