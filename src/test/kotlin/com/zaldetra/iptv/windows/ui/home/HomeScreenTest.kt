/*
 * Drives HomeScreen over a real HomeViewModel fed by a local Xtream server's canned catalogue, and
 * records each navigation callback as a text label. The Compose clock is stepped by hand, and each
 * step first waits on the view model's state flow, so every click happens only once the row it
 * needs has loaded. The final check compares the whole ordered list, so a click that fires nothing
 * or the wrong callback makes it fail.
 */
package com.zaldetra.iptv.windows.ui.home

import com.zaldetra.iptv.windows.LoggedInTest
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.zaldetra.iptv.windows.ui.main.SubscriptionState
import com.zaldetra.iptv.windows.ui.strings.LocalStrings
import com.zaldetra.iptv.windows.ui.strings.StringsEn
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Home's clicks: the hero, a live tab and its channel, a row's "see all" and the posters. */
@OptIn(ExperimentalTestApi::class)
class HomeScreenTest : LoggedInTest() {

    @Test
    fun `each click on Home goes where it says`() = runDesktopComposeUiTest(1400, 1800) {
        // Films added at 1 and 2: the hero's Play is expected to start New Film, the one added
        // later.
        xtream.actions["get_vod_streams"] = """[{"stream_id":"1","name":"Old Film","added":"1"},{"stream_id":"2","name":"New Film","added":"2"}]"""
        xtream.actions["get_series"] = """[{"series_id":"5","name":"A Show"}]"""
        // Both categories carry the ROMANIA- prefix, yet the tab is later clicked by the plain
        // text Stiri.
        xtream.actions["get_live_categories"] = """[{"category_id":"10","category_name":"ROMANIA-Sport"},{"category_id":"11","category_name":"ROMANIA-Stiri"}]"""
        xtream.actions["get_live_streams"] = """[{"stream_id":1,"name":"Sport 1","category_id":"10"},{"stream_id":2,"name":"Stiri 1","category_id":"11"}]"""
        val vm = HomeViewModel(koin.get(), koin.get(), koin.get(), koin.get())
        // The hero turns by itself and spinners never end, so the page is never idle: the clock is
        // moved by hand, far from the hero's 8 s turn, and the window is tall enough for no scrolling.
        fun settle(what: (HomeUiState) -> Boolean) {
            // Blocks until the state flow emits a matching state, failing after 5 s, then moves
            // the clock 100 ms so the composition catches up with that state.
            runBlocking { withTimeout(5_000) { vm.state.first(what) } }
            mainClock.advanceTimeBy(100)
        }
        val went = mutableListOf<String>()
        // Switched off before setContent, so frames advance only through settle and the explicit
        // clock moves.
        mainClock.autoAdvance = false
        setContent {
            CompositionLocalProvider(LocalStrings provides StringsEn) {
                HomeScreen(
                    vm, SubscriptionState(),
                    onPlayMovie = { went += "play ${it.name}" }, onOpenMovie = { went += "open ${it.name}" },
                    onOpenSeries = { went += "series ${it.name}" }, onPlayLive = { went += "live ${it.name}" },
                    onSeeAllLive = { went += "all live" }, onSeeAllMovies = { went += "all movies" }, onSeeAllSeries = { went += "all series" },
                )
            }
        }
        // Waits for all three rows, because the hero, the live tab and the posters clicked below
        // need them.
        settle { it.liveChannels.isNotEmpty() && it.recentMovies.isNotEmpty() && it.recentSeries.isNotEmpty() }

        onNodeWithText(StringsEn.play).performClick()
        onNodeWithText("Stiri").performClick()
        // Choosing a tab reloads the channels, so the click on Stiri 1 waits until that channel is
        // in the state.
        settle { it.liveChannels.any { c -> c.name == "Stiri 1" } }
        onNodeWithText("Stiri 1").performClick()
        // Index 0 takes the first see-all link, which must be the live row's, since the label
        // recorded for it is all live.
        onAllNodesWithText("Vezi tot")[0].performClick()
        onNodeWithText("Old Film").performClick()
        onNodeWithText("A Show").performClick()

        // The expected order mirrors the order of the clicks above.
        assertEquals(listOf("play New Film", "live Stiri 1", "all live", "open Old Film", "series A Show"), went)
        // Cancels the view model's work so it does not outlive the test.
        vm.cancel()
    }
}
