/*
 * Builds HomeViewModel from the Koin graph set up by LoggedInTest, feeds it canned Xtream replies,
 * and waits on its state flow for each expected state, with a 5 s timeout. The first test saves
 * watch progress before the view model is built, then checks the order of the rows, the hero
 * details, the resume fractions and the live tab names, then changes category and clears the
 * progress. The second registers no catalogue, so every request fails, and expects the loading
 * flags to end with empty rows.
 */
package com.zaldetra.iptv.windows.ui.home

import com.zaldetra.iptv.windows.LoggedInTest
import com.zaldetra.iptv.windows.data.repository.WatchProgressRepository
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** HomeViewModel as MainScreen builds it, over the real repositories and a local Xtream server. */
class HomeViewModelTest : LoggedInTest() {

    private fun homeViewModel() = HomeViewModel(koin.get(), koin.get(), koin.get(), koin.get())

    /**
     * Returns the first state that matches; a state that never comes fails the test through
     * withTimeout instead of hanging it.
     */
    private fun HomeViewModel.await(what: (HomeUiState) -> Boolean): HomeUiState =
        runBlocking { withTimeout(5_000) { state.first(what) } }

    @Test
    fun `hero, resume rows (emptied once nothing is in progress), recent rows, live tabs and their channels`() {
        // Seven films whose added value grows with their id, so newest first runs from 7 down to
        // 1, and the hero takes the first five.
        xtream.actions["get_vod_streams"] = (1..7).joinToString(",", "[", "]") {
            """{"stream_id":"$it","name":"Film $it","added":"${1000 + it}","rating":"7"}"""
        }
        // One detail reply serves every film; a hero genre that is not null shows the details were
        // fetched and merged in.
        xtream.actions["get_vod_info"] = """{"info":{"genre":"Drama","releasedate":"2019-05-01","plot":"P","backdrop_path":["b.jpg"]}}"""
        xtream.actions["get_series"] = """[{"series_id":"s1","name":"Old","last_modified":"1"},{"series_id":"s2","name":"New","last_modified":"9"}]"""
        xtream.actions["get_live_categories"] = """[{"category_id":"10","category_name":"ROMANIA- Show HD"},
            {"category_id":"11","category_name":"Romania-Stiri"},{"category_id":"12","category_name":"UK News"}]"""
        xtream.actions["get_live_streams"] = """[{"stream_id":1,"name":"Sport 1","category_id":"10"},
            {"stream_id":2,"name":"Stiri 1","category_id":"11"},{"stream_id":3,"name":"BBC","category_id":"12"}]"""
        val progress = koin.get<WatchProgressRepository>()
        // 50,000 of 100,000 gives the 0.5 asserted below; the series' 25,000 of 100,000 gives
        // 0.25.
        progress.save("2", "movie", 50_000, 100_000)
        progress.save("s1", "series", 25_000, 100_000)
        val vm = homeViewModel()

        val s = vm.await { it.heroItems.firstOrNull()?.genre != null && it.resumeSeries.isNotEmpty() && it.liveChannels.isNotEmpty() && it.recentSeries.isNotEmpty() }
        assertEquals(listOf("7", "6", "5", "4", "3"), s.heroItems.map { it.stream.streamId })
        // The release date 2019-05-01 is cut down to its year.
        assertEquals(listOf("b.jpg", "Drama", "2019", "P"), s.heroItems[0].let { listOf(it.backdropUrl, it.genre, it.releaseYear, it.plot) })
        assertEquals(listOf("7", "6", "5", "4", "3", "2", "1"), s.recentMovies.map { it.streamId })
        // last_modified 9 beats 1, so New comes before Old.
        assertEquals(listOf("s2", "s1"), s.recentSeries.map { it.seriesId })
        assertEquals(listOf("2"), s.resumeMovies.map { it.streamId })
        assertEquals(0.5f, s.resumeProgressMovies["2"])
        assertEquals(listOf("s1"), s.resumeSeries.map { it.seriesId })
        assertEquals(0.25f, s.resumeProgressSeries["s1"])
        // UK News has no Romania prefix and gets no tab; the two prefixed categories keep their
        // ids and the feed's order, whatever the case of the prefix.
        assertEquals(listOf(HomeLiveCatTab("10", "Sport HD"), HomeLiveCatTab("11", "Stiri")), s.liveCategories)
        // At the start, only the first tab's channels are loaded.
        assertEquals(listOf("Sport 1"), s.liveChannels.map { it.name })
        assertTrue(!s.isMoviesLoading && !s.isLiveLoading)

        // Index and id are passed together; selectedLiveCat reports the index.
        vm.selectLiveTvCategory(1, "11")
        val t = vm.await { it.liveChannels.map { c -> c.name } == listOf("Stiri 1") }
        assertEquals(1, t.selectedLiveCat)

        progress.delete("2", "movie")
        progress.delete("s1", "series")
        // Rereads the resume rows after the deletions, and the await expects both to be empty.
        vm.refreshResumeItems()
        vm.await { it.resumeMovies.isEmpty() && it.resumeSeries.isEmpty() }
        vm.cancel()
    }

    @Test
    fun `failed catalogues stop the loaders with empty rows`() {
        // No actions are registered here, so each catalogue request gets an error reply from the
        // test server.
        val vm = homeViewModel()
        val s = vm.await { !it.isMoviesLoading && !it.isLiveLoading }
        assertTrue(s.heroItems.isEmpty() && s.liveCategories.isEmpty() && s.resumeMovies.isEmpty())
        vm.cancel()
    }
}
