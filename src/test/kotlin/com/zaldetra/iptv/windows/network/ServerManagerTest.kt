/*
 * Drives ServerManager.executeWithFailover through the app's Koin graph. The candidate servers are
 * set through CredentialsManager's forced DNS, saved session and cloud DNS list. One test lets a
 * real TestXtreamServer answer a login after the forced DNS fails and checks that server is kept
 * as current. The other fails every candidate to record the order tried and which failure comes
 * out. tearDown resets all three sources and stops Koin.
 */
package com.zaldetra.iptv.windows.network

import com.zaldetra.iptv.windows.TestXtreamServer
import com.zaldetra.iptv.windows.data.repository.CredentialsManager
import com.zaldetra.iptv.windows.di.appModule
import java.io.IOException
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlinx.coroutines.runBlocking
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

class ServerManagerTest {
    private val koin = startKoin { modules(appModule) }.koin
    private val credentials = koin.get<CredentialsManager>()
    private val servers = koin.get<ServerManager>()
    private val xtream = TestXtreamServer()

    @AfterTest
    fun tearDown() {
        credentials.clearSession()
        credentials.saveForcedDns(null)
        credentials.saveCloudDnsList(emptyList())
        xtream.close()
        stopKoin()
    }

    @Test
    fun `login authenticates on the first server that answers and keeps it`() = runBlocking {
        xtream.actions["login"] = """{"user_info":{"auth":1,"status":"Active","exp_date":"1999999999","max_connections":"2"},"server_info":{"url":"x"}}"""
        // The test starts nothing on port 1, so the forced DNS is expected to fail and the call
        // moves down the list.
        credentials.saveForcedDns("http://127.0.0.1:1")
        // The cloud entry has a trailing slash, yet getCurrentServer is expected to return it
        // without one.
        credentials.saveCloudDnsList(listOf(xtream.url + "/"))
        val api = koin.get<XtreamApiService>()

        val response = servers.executeWithFailover { api.authenticate(it, "user", "pass") }

        assertEquals(1, response.userInfo.auth)
        assertEquals("1999999999", response.userInfo.expDate)
        assertEquals("2", response.userInfo.maxConnections)
        assertEquals(xtream.url, servers.getCurrentServer())
        // A single request means login was sent once and only to the server that answered.
        assertEquals(mapOf("username" to "user", "password" to "pass"), xtream.requests.single())
    }

    @Test
    fun `candidates go forced DNS, session, cloud list, built-in list without repeats, and the last failure is rethrown`() = runBlocking {
        credentials.saveForcedDns("http://127.0.0.1:1")
        xtream.login(credentials)
        credentials.saveCloudDnsList(listOf("http://127.0.0.1:1", "http://127.0.0.1:2"))
        val tried = mutableListOf<String>()
        val last = IOException("last")

        val thrown = assertFailsWith<IOException> {
            // Every candidate is recorded and fails with an IOException. Only port 9 throws the
            // saved instance, so assertSame proves the last failure is the one rethrown.
            servers.executeWithFailover<Unit> { tried += it; throw if (it == "http://127.0.0.1:9") last else IOException(it) }
        }

        // Port 1, given by both the forced DNS and the cloud list, is tried once. Port 9, which
        // the test never saves, comes last.
        assertEquals(listOf("http://127.0.0.1:1", xtream.url, "http://127.0.0.1:2", "http://127.0.0.1:9"), tried)
        assertSame(last, thrown)
    }
}
