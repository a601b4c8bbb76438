/*
 * Checks that refreshSubscription takes exp_date from the server's login reply, saves it in the
 * session and recomputes the SubscriptionState held in a Compose state holder. Three expiries set
 * relative to the current time cover a last day counted in hours, a count of days, and an expired
 * account.
 */
package com.zaldetra.iptv.windows.ui.main

import androidx.compose.runtime.mutableStateOf
import com.zaldetra.iptv.windows.TestXtreamServer
import com.zaldetra.iptv.windows.data.repository.CredentialsManager
import com.zaldetra.iptv.windows.di.appModule
import com.zaldetra.iptv.windows.network.ServerManager
import com.zaldetra.iptv.windows.network.XtreamApiService
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

class SubscriptionRefreshTest {
    private val koin = startKoin { modules(appModule) }.koin
    private val credentials = koin.get<CredentialsManager>()
    private val xtream = TestXtreamServer()

    @AfterTest
    fun tearDown() {
        credentials.clearSession()
        xtream.close()
        stopKoin()
    }

    private fun serve(expDate: Long) {
        xtream.actions["login"] = """{"user_info":{"auth":1,"status":"Active","exp_date":"$expDate"},"server_info":{}}"""
    }

    @Test
    fun `the subscription state follows the exp_date the server gives`() = runBlocking {
        // Logs in through the test server first, so there is a session to refresh.
        xtream.login(credentials)
        val state = mutableStateOf(computeSubscriptionState(credentials))
        // Before any refresh, the computed state equals the default SubscriptionState().
        assertEquals(SubscriptionState(), state.value)
        val now = System.currentTimeMillis() / 1000

        // Three hours less a minute is 10,740 s: zero whole days and 2 whole hours, because 2 h 59
        // min rounds down.
        serve(now + 3 * 3600 - 60)
        refreshSubscription(credentials, koin.get<ServerManager>(), koin.get<XtreamApiService>(), state)
        assertEquals("${now + 3 * 3600 - 60}", credentials.getSession()?.expDate)
        assertEquals(0, state.value.daysRemaining)
        assertEquals(2, state.value.hoursRemaining)

        // The extra 60 s keeps the count at 10 days while the test runs.
        serve(now + 10 * 86400 + 60)
        refreshSubscription(credentials, koin.get(), koin.get(), state)
        assertEquals(10, state.value.daysRemaining)

        // An expiry a minute in the past gives no subscription and -1 days.
        serve(now - 60)
        refreshSubscription(credentials, koin.get(), koin.get(), state)
        assertFalse(state.value.hasSubscription)
        assertEquals(-1, state.value.daysRemaining)
    }
}
