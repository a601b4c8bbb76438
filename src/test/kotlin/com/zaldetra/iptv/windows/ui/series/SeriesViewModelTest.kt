/*
 * Exercises SeriesViewModel's category list, filtering, favourites, season and episode order,
 * next-episode lookup, resume offers and watched marks. Each test starts from loadedViewModel,
 * which blocks until categories exist. Tests that need episodes call openShow first, because a
 * show's info arrives after selectSeries returns. The canned info lists season 2 before season 1
 * and season 1's episodes out of order, so the expected orders show that the model does the
 * sorting.
 */
package com.zaldetra.iptv.windows.ui.series

import com.zaldetra.iptv.windows.LoggedInTest
import com.zaldetra.iptv.windows.data.repository.FavoritesRepository
import com.zaldetra.iptv.windows.data.repository.WatchProgressRepository
import com.zaldetra.iptv.windows.ui.movies.waitUntil
import com.zaldetra.iptv.windows.ui.series.SeriesViewModel.Companion.CAT_CONTINUE
import com.zaldetra.iptv.windows.ui.series.SeriesViewModel.Companion.CAT_FAVORITES
import com.zaldetra.iptv.windows.ui.series.SeriesViewModel.Companion.CAT_RECENTLY_ADDED
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** SeriesViewModel as MainScreen builds it: real repositories over the test DB and a local Xtream server. */
class SeriesViewModelTest : LoggedInTest() {
    private val progress = koin.get<WatchProgressRepository>()

    init {
        // Show 21 has last_modified 5 and show 22 has 9. The unfiltered order the first test
        // expects, 22 then 21, is highest last_modified first.
        xtream.actions["get_series_categories"] = """[{"category_id":"4","category_name":"Drama"}]"""
        xtream.actions["get_series"] = """[{"series_id":"21","name":"Show","category_id":"4","last_modified":"5"},
            {"series_id":"22","name":"Other","category_id":"4","last_modified":"9"}]"""
        // Seasons come as 2 then 1, and season 1's episodes as 3, 1, 2. Only 101 has
        // container_extension mp4; the others have none.
        xtream.actions["get_series_info"] = """{"episodes":{
            "2":[{"id":"202","episode_num":2},{"id":"201","episode_num":1}],
            "1":[{"id":"103","title":"End","episode_num":3},{"id":"101","title":"Pilot","episode_num":1,"container_extension":"mp4"},{"id":"102","episode_num":2}]}}"""
    }

    /**
     * Uses the same repositories the app resolves from Koin and this test's progress repository,
     * then polls until loading has ended and categories are present.
     */
    private fun loadedViewModel() = SeriesViewModel(koin.get(), koin.get<FavoritesRepository>(), progress).also { vm ->
        waitUntil { !vm.uiState.value.isLoading && vm.uiState.value.categories.isNotEmpty() }
    }

    /**
     * Opens show 21 and polls until its info has loaded and the info spinner is off.
     */
    private fun SeriesViewModel.openShow() {
        selectSeries(uiState.value.seriesList.first { it.seriesId == "21" })
        waitUntil { !uiState.value.loadingInfo && uiState.value.seriesInfo != null }
    }

    @Test
    fun `categories, search and favourite toggle`() {
        // A series-level position of 30 000 out of 100 000 ms is expected to add the Continue
        // category and give show 21 a progress of 0.3.
        progress.save("21", "series", 30_000, 100_000)
        val vm = loadedViewModel()
        // CAT_FAVORITES is absent from the loaded list, yet selecting it later still filters to
        // the favourite shows.
        assertEquals(listOf(CAT_CONTINUE, CAT_RECENTLY_ADDED, "4"), vm.uiState.value.categories.map { it.categoryId })
        assertEquals(listOf("22", "21"), vm.getFilteredSeries().map { it.seriesId })
        assertEquals(0.3f, vm.uiState.value.streamProgress["21"])

        // toggleFavorite is expected to return true when it adds the show as a favourite.
        assertTrue(vm.toggleFavorite(vm.uiState.value.seriesList.first { it.seriesId == "22" }))
        assertTrue(vm.isFavorite("22"))
        vm.selectCategory(CAT_FAVORITES)
        assertEquals(listOf("22"), vm.getFilteredSeries().map { it.seriesId })
        // The expected result is 21, which is not a favourite, so the search is expected to look
        // beyond the Favorites category. It also matches case-insensitively, since sho finds Show.
        vm.setSearchQuery("sho")
        assertEquals(listOf("21"), vm.getFilteredSeries().map { it.seriesId })
    }

    @Test
    fun `seasons, episodes in order and the next episode as id, title, url, not those of a series left before its info came`() {
        val vm = loadedViewModel()
        // The server holds the info request for show 22 until this latch opens, or for five
        // seconds at most.
        val released = CountDownLatch(1)
        xtream.hold = { if (it["series_id"] == "22") released.await(5, TimeUnit.SECONDS) }
        // put returns the usual reply so it can be restored. Until then, show 22's request is
        // answered with season 5 only.
        val info = xtream.actions.put("get_series_info", """{"episodes":{"5":[{"id":"501","episode_num":1}]}}""")!!
        vm.selectSeries(vm.uiState.value.seriesList.first { it.seriesId == "22" })
        // Waits until 22's request has reached the server, so its reply is really in flight before
        // the test switches to show 21.
        waitUntil { xtream.requests.any { it["series_id"] == "22" } }
        xtream.actions["get_series_info"] = info
        vm.openShow()
        released.countDown()
        // 22's late reply is released only after show 21 is open and is given half a second to
        // land. The assertions below then show that it did not replace show 21's info.
        Thread.sleep(500)

        // Season 1 is expected to be selected first even though season 2 comes first in the reply.
        assertEquals(1, vm.uiState.value.selectedSeason)
        assertEquals(listOf("101", "102", "103"), vm.getEpisodesForSeason().map { it.id })
        // 102 has no title, so the expected title joins the show name and episode number. Its URL
        // ends in .mkv even though 101 is mp4, so each episode's own extension is used.
        assertEquals(Triple("102", "Show — Episod 2", "${xtream.url}/series/user/pass/102.mkv"), vm.findNextEpisodeInfo("101"))
        // 103 is last in season 1, and the lookup is expected to give null rather than move on to
        // season 2.
        assertNull(vm.findNextEpisodeInfo("103"))
        vm.selectSeason(2)
        assertEquals(listOf("201", "202"), vm.getEpisodesForSeason().map { it.id })
        // After sorting, season 2's first episode is 201, so the URL built for the selected
        // episode is 201's.
        vm.selectEpisode(vm.getEpisodesForSeason().first())
        assertEquals("${xtream.url}/series/user/pass/201.mkv", vm.buildEpisodeUrl())
    }

    @Test
    fun `saved episode position offers resume, the watched toggle marks and unmarks`() {
        // 120 000 out of 1 000 000 ms gives episode 101 a progress of 0.12 and makes it the
        // continue-watching episode.
        progress.save("101", "episode", 120_000, 1_000_000)
        val vm = loadedViewModel()
        vm.openShow()
        // The continue-watching episode can appear after the info itself has loaded, so it gets
        // its own wait.
        waitUntil { vm.uiState.value.continueWatchingEpisode != null }

        assertEquals("101", vm.uiState.value.continueWatchingEpisode?.id)
        assertEquals(0.12f, vm.uiState.value.episodeProgress["101"])
        val (first, second) = vm.getEpisodesForSeason()
        val results = mutableListOf<SeriesEpisodePlayAvailability>()
        // Each call reports through its callback. 101 offers resuming at its saved 120 000 ms, and
        // 102 has nothing to resume.
        vm.prepareEpisodePlayback(first) { results += it }
        vm.prepareEpisodePlayback(second) { results += it }
        assertEquals(listOf(ResumeAvailable(120_000), ResumeUnavailable), results)

        // With a current progress of 0, the toggle is expected to mark 102 fully watched (1). With
        // 1, it is expected to remove 102's entry altogether.
        vm.toggleEpisodeWatched("102", 0f)
        waitUntil { vm.uiState.value.episodeProgress["102"] == 1f }
        vm.toggleEpisodeWatched("102", 1f)
        waitUntil { "102" !in vm.uiState.value.episodeProgress }
    }
}
