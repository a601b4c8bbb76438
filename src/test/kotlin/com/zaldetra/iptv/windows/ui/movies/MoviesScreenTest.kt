package com.zaldetra.iptv.windows.ui.movies

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zaldetra.iptv.windows.TestXtreamServer
import com.zaldetra.iptv.windows.clearDatabase
import com.zaldetra.iptv.windows.data.repository.CredentialsManager
import com.zaldetra.iptv.windows.data.repository.ProfileManager
import com.zaldetra.iptv.windows.data.repository.WatchProgressRepository
import com.zaldetra.iptv.windows.di.appModule
import com.zaldetra.iptv.windows.ui.strings.LocalStrings
import com.zaldetra.iptv.windows.ui.strings.StringsEn
import kotlin.test.AfterTest
import kotlin.test.assertEquals
import org.junit.Rule
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/** MoviesScreen's own logic: a film opened from Home shows its detail, and a saved position offers continue or restart. */
class MoviesScreenTest {
    @get:Rule val rule = createComposeRule()
    private val koin = startKoin { modules(appModule) }.koin
    private val credentials = koin.get<CredentialsManager>()
    private val progress = koin.get<WatchProgressRepository>()
    private val xtream = TestXtreamServer()

    init {
        clearDatabase()
        koin.get<ProfileManager>().clearActiveProfile()
        xtream.login(credentials)
        xtream.actions["get_vod_categories"] = "[]"
        xtream.actions["get_vod_streams"] = """[{"stream_id":"7","name":"Film","category_id":"1"}]"""
        xtream.actions["get_vod_info"] = """{"info":{"plot":"The plot"}}"""
    }

    @AfterTest
    fun tearDown() {
        credentials.clearSession()
        xtream.close()
        stopKoin()
    }

    private fun waitForText(text: String) {
        val end = System.currentTimeMillis() + 10_000
        while (rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "\"$text\" not shown" }
            rule.mainClock.advanceTimeByFrame() // spinners never settle: frames are stepped by hand
            Thread.sleep(16)
        }
    }

    @Test
    fun `continue plays from the saved position, from beginning from 0`() {
        progress.save("7", "movie", 180_000, 1_000_000)
        val viewModel = MoviesViewModel(koin.get(), koin.get(), progress)
        waitUntil { viewModel.uiState.value.streams.isNotEmpty() }
        viewModel.selectMovie(viewModel.uiState.value.streams.single()) // as Home's onOpenMovie does
        val played = mutableListOf<Pair<String, Long>>()
        rule.mainClock.autoAdvance = false
        rule.setContent {
            CompositionLocalProvider(LocalStrings provides StringsEn) { MoviesScreen(viewModel) { url, start -> played += url to start } }
        }
        waitForText("The plot")

        rule.onNodeWithText(StringsEn.continueFromMin(3)).performClick()
        rule.onNodeWithText(StringsEn.fromBeginning).performClick()

        val url = "${xtream.url}/movie/user/pass/7.mp4"
        assertEquals(listOf(url to 180_000L, url to 0L), played)
    }
}
