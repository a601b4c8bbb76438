/*
 * Drives the real SeriesScreen composable over canned series replies and a shared watch-progress
 * repository. Every URL the screen hands to its play callback is collected in a list, so the test
 * can count and check plays. The clock's auto-advance is switched off and showsText steps frames
 * until a text appears. The test opens the show, clicks an episode without a position, then one
 * with a position, and finally takes the dialog's start-over choice.
 */
package com.zaldetra.iptv.windows.ui.series

import com.zaldetra.iptv.windows.LoggedInTest
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.zaldetra.iptv.windows.data.repository.WatchProgressRepository
import com.zaldetra.iptv.windows.ui.strings.LocalStrings
import com.zaldetra.iptv.windows.ui.strings.StringsEn
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.Rule
import org.junit.Test

/** SeriesScreen's own logic: an episode without a saved position plays at once, one with a position asks first. */
class SeriesScreenTest : LoggedInTest() {
    @get:Rule val rule = createComposeRule()
    /**
     * This is the same repository instance the view model gets, so a position saved here is seen
     * by the screen, and its removal can be checked afterwards.
     */
    private val progress = koin.get<WatchProgressRepository>()

    /**
     * The replies give no categories, one show, and a season 1 holding episodes 101 and 102. Only
     * 101 gets a saved position in the test.
     */
    init {
        xtream.actions["get_series_categories"] = "[]"
        xtream.actions["get_series"] = """[{"series_id":"21","name":"Show","category_id":"4"}]"""
        xtream.actions["get_series_info"] = """{"episodes":{"1":[{"id":"101","title":"Pilot","episode_num":1},{"id":"102","title":"Second","episode_num":2}]}}"""
    }

    /** Spinners never settle, so frames are stepped by hand. */
    private fun showsText(text: String): Boolean {
        // Each pass of the loop checks the semantics tree, moves the paused clock on by one frame,
        // then sleeps 16 ms so background loads can land. After ten seconds of wall time, check
        // throws with the missing text.
        val end = System.currentTimeMillis() + 10_000
        while (rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "\"$text\" not shown" }
            rule.mainClock.advanceTimeByFrame()
            Thread.sleep(16)
        }
        return true
    }

    @Test
    fun `episodes play at once or through the resume dialog, from the beginning forgets the position`() {
        // Saves a position of 120 000 ms out of 1 000 000 ms for episode 101, so Pilot should ask
        // before playing and Second should not.
        progress.save("101", "episode", 120_000, 1_000_000)
        val played = mutableListOf<String>()
        val viewModel = SeriesViewModel(koin.get(), koin.get(), progress)
        // This must be off before setContent, so that no frames run except those showsText steps.
        rule.mainClock.autoAdvance = false
        rule.setContent {
            CompositionLocalProvider(LocalStrings provides StringsEn) { SeriesScreen(viewModel) { played += it } }
        }
        showsText("Show")
        rule.onNodeWithText("Show").performTouchInput { click(Offset(centerX, -50f)) } // on the poster above the title
        showsText("Second")

        // Second has no saved position, so a single click plays it. The expected .mkv ending is
        // what an episode with no container_extension in its reply gets.
        rule.onNodeWithText("Second").performClick()
        assertEquals(listOf("${xtream.url}/series/user/pass/102.mkv"), played)

        // Pilot has a saved position, so the click is expected to open the resume dialog without
        // playing anything. The size check, made after the dialog shows, confirms that nothing new
        // was played.
        rule.onNodeWithText("Pilot").performClick()
        showsText(StringsEn.resumeDialogTitle)
        assertEquals(1, played.size)
        // Starting from the beginning plays 101 and also deletes its saved position, so the
        // repository then gives null for it.
        rule.onNodeWithText(StringsEn.fromBeginning).performClick()
        assertEquals("${xtream.url}/series/user/pass/101.mkv", played.last())
        assertNull(progress.get("101", "episode"))
    }
}
