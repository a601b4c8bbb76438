package com.zaldetra.iptv.windows.ui.home

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.zaldetra.iptv.windows.TestXtreamServer
import com.zaldetra.iptv.windows.clearDatabase
import com.zaldetra.iptv.windows.data.repository.CredentialsManager
import com.zaldetra.iptv.windows.data.repository.ProfileManager
import com.zaldetra.iptv.windows.di.appModule
import com.zaldetra.iptv.windows.ui.main.SubscriptionState
import com.zaldetra.iptv.windows.ui.strings.LocalStrings
import com.zaldetra.iptv.windows.ui.strings.StringsEn
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.Rule
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/** Home's clicks: the hero, a live tab and its channel, a poster and a row's "see all". */
class HomeScreenTest {
    @get:Rule val compose = createComposeRule()
    private val koin = startKoin { modules(appModule) }.koin
    private val credentials = koin.get<CredentialsManager>()
    private val xtream = TestXtreamServer()

    init {
        clearDatabase()
        koin.get<ProfileManager>().clearActiveProfile()
        xtream.login(credentials)
    }

    @AfterTest
    fun tearDown() {
        credentials.clearSession()
        xtream.close()
        stopKoin()
    }

    private fun waitFor(text: String) = compose.waitUntil(5_000) {
        compose.mainClock.advanceTimeByFrame()
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Scrolls the page to [row]'s title, then clicks [text]. */
    private fun click(text: String, row: String = text) {
        compose.onNodeWithText(row).performScrollTo()
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText(text).performClick()
    }

    @Test
    fun `each click on Home goes where it says`() {
        xtream.actions["get_vod_streams"] = """[{"stream_id":"1","name":"Old Film","added":"1"},{"stream_id":"2","name":"New Film","added":"2"}]"""
        xtream.actions["get_series"] = """[{"series_id":"5","name":"A Show"}]"""
        xtream.actions["get_live_categories"] = """[{"category_id":"10","category_name":"ROMANIA-Sport"},{"category_id":"11","category_name":"ROMANIA-Stiri"}]"""
        xtream.actions["get_live_streams"] = """[{"stream_id":1,"name":"Sport 1","category_id":"10"},{"stream_id":2,"name":"Stiri 1","category_id":"11"}]"""
        val vm = HomeViewModel(koin.get(), koin.get(), koin.get(), koin.get())
        val went = mutableListOf<String>()
        // The hero's timer and the loaders' spinners never settle: frames are advanced by hand.
        compose.mainClock.autoAdvance = false
        compose.setContent {
            CompositionLocalProvider(LocalStrings provides StringsEn) {
                HomeScreen(
                    vm, SubscriptionState(),
                    onPlayMovie = { went += "play ${it.name}" }, onOpenMovie = { went += "open ${it.name}" },
                    onOpenSeries = { went += "series ${it.name}" }, onPlayLive = { went += "live ${it.name}" },
                    onSeeAllLive = { went += "all live" }, onSeeAllMovies = { went += "all movies" }, onSeeAllSeries = { went += "all series" },
                )
            }
        }
        waitFor("Sport 1")

        compose.onNodeWithText(StringsEn.play).performClick()
        click("Stiri")
        waitFor("Stiri 1")
        compose.onNodeWithText("Stiri 1").performClick()
        compose.onAllNodesWithText("Vezi tot")[0].performClick()
        click("Old Film", StringsEn.recentMoviesSection)
        click("A Show", StringsEn.recentSeriesSection)

        assertEquals(listOf("play New Film", "live Stiri 1", "all live", "open Old Film", "series A Show"), went)
        vm.cancel()
    }
}
