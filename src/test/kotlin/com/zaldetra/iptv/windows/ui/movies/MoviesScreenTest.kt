/*
 * Composes MoviesScreen over a MoviesViewModel that already has a film selected and a saved
 * position of three minutes, and records each play request as a URL and a start position. Spinners
 * keep the composition busy, so the clock is stepped frame by frame against wall time until the
 * plot shows, then continue and from the beginning are clicked in turn.
 */
package com.zaldetra.iptv.windows.ui.movies

import com.zaldetra.iptv.windows.LoggedInTest
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zaldetra.iptv.windows.data.repository.WatchProgressRepository
import com.zaldetra.iptv.windows.ui.strings.LocalStrings
import com.zaldetra.iptv.windows.ui.strings.StringsEn
import kotlin.test.assertEquals
import org.junit.Rule
import org.junit.Test

/** MoviesScreen's own logic: a film opened from Home shows its detail, and a saved position offers continue or restart. */
class MoviesScreenTest : LoggedInTest() {
    @get:Rule val rule = createComposeRule()
    private val progress = koin.get<WatchProgressRepository>()

    init {
        // An empty category list still lets the streams load, so the single film appears.
        xtream.actions["get_vod_categories"] = "[]"
        xtream.actions["get_vod_streams"] = """[{"stream_id":"7","name":"Film","category_id":"1"}]"""
        xtream.actions["get_vod_info"] = """{"info":{"plot":"The plot"}}"""
    }

    private fun waitForText(text: String) {
        val end = System.currentTimeMillis() + 10_000
        // Checks the semantics tree once per stepped frame and fails after 10 s of wall time.
        while (rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "\"$text\" not shown" }
            rule.mainClock.advanceTimeByFrame() // spinners never settle: frames are stepped by hand
            Thread.sleep(16)
        }
    }

    @Test
    fun `continue plays from the saved position, from beginning from 0`() {
        // 180,000 ms is 3 minutes, which is why the continue label is built with 3 below.
        progress.save("7", "movie", 180_000, 1_000_000)
        val viewModel = MoviesViewModel(koin.get(), koin.get(), progress)
        waitUntil { viewModel.uiState.value.streams.isNotEmpty() }
        viewModel.selectMovie(viewModel.uiState.value.streams.single()) // as Home's onOpenMovie does
        val played = mutableListOf<Pair<String, Long>>()
        // Set before setContent, so frames move only inside waitForText.
        rule.mainClock.autoAdvance = false
        rule.setContent {
            CompositionLocalProvider(LocalStrings provides StringsEn) { MoviesScreen(viewModel) { url, start -> played += url to start } }
        }
        waitForText("The plot")

        rule.onNodeWithText(StringsEn.continueFromMin(3)).performClick()
        rule.onNodeWithText(StringsEn.fromBeginning).performClick()

        // The feed gives no container_extension, and the expected URL ends in .mp4.
        val url = "${xtream.url}/movie/user/pass/7.mp4"
        assertEquals(listOf(url to 180_000L, url to 0L), played)
    }
}
