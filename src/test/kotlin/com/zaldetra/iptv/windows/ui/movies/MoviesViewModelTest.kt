/*
 * Tests MoviesViewModel against canned VOD categories and streams, with favourites and watch
 * progress saved in the test database before each view model is built. Each view model is polled
 * until loading has ended and categories exist, then checked through uiState and
 * getFilteredStreams. The file also defines waitUntil, a wall-clock polling helper that the live
 * TV and movies screen tests import.
 */
package com.zaldetra.iptv.windows.ui.movies

import com.zaldetra.iptv.windows.LoggedInTest
import com.zaldetra.iptv.windows.data.repository.FavoritesRepository
import com.zaldetra.iptv.windows.data.repository.WatchProgressRepository
import com.zaldetra.iptv.windows.ui.movies.MoviesViewModel.Companion.CAT_CONTINUE
import com.zaldetra.iptv.windows.ui.movies.MoviesViewModel.Companion.CAT_FAVORITES
import com.zaldetra.iptv.windows.ui.movies.MoviesViewModel.Companion.CAT_RECENTLY_ADDED
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** MoviesViewModel as MainScreen builds it: real repositories over the test DB and a local Xtream server. */
class MoviesViewModelTest : LoggedInTest() {
    private val favorites = koin.get<FavoritesRepository>()
    private val progress = koin.get<WatchProgressRepository>()

    init {
        xtream.actions["get_vod_categories"] = """[{"category_id":"3","category_name":"Action"}]"""
        // added values 100, 300 and 200 give the newest-first order 2, 3, 1; stream 3 sits in
        // category 4, which the category list does not contain.
        xtream.actions["get_vod_streams"] = """[{"stream_id":"1","name":"Old Film","added":"100","category_id":"3"},
            {"stream_id":"2","name":"New Film","added":"300","category_id":"3","container_extension":"mkv"},
            {"stream_id":"3","name":"Other","added":"200","category_id":"4"}]"""
        xtream.actions["get_vod_info"] = """{"info":{"plot":"A plot","genre":"Drama","cast":"X, Y"}}"""
    }

    /**
     * Polls until loading has ended and the category list is filled, failing after the helper's 5
     * s.
     */
    private fun loadedViewModel() = MoviesViewModel(koin.get(), favorites, progress).also { vm ->
        waitUntil { !vm.uiState.value.isLoading && vm.uiState.value.categories.isNotEmpty() }
    }

    private fun MoviesViewModel.ids() = getFilteredStreams().map { it.streamId }

    @Test
    fun `categories with favourites, continue and recent, search and favourite toggle`() {
        favorites.toggleFavorite("3", "Other", null, null, "movie")
        progress.save("1", "movie", 50_000, 100_000)
        val vm = loadedViewModel()

        // Favourites, continue and recently added each come first, in this order, because a
        // favourite, a saved progress and dated streams exist, then the feed's own category 3.
        assertEquals(listOf(CAT_FAVORITES, CAT_CONTINUE, CAT_RECENTLY_ADDED, "3"), vm.uiState.value.categories.map { it.categoryId })
        // The selection starts on recently added, newest first: 300, 200, 100.
        assertEquals(listOf("2", "3", "1"), vm.ids())
        // 50,000 of 100,000 ms gives 0.5.
        assertEquals(0.5f, vm.uiState.value.streamProgress["1"])
        vm.selectCategory(CAT_FAVORITES)
        assertEquals(listOf("3"), vm.ids())
        vm.selectCategory(CAT_CONTINUE)
        assertEquals(listOf("1"), vm.ids())
        vm.setSearchQuery(" film ")
        // Surrounding spaces and case are ignored, and stream 2 is found though it is not in
        // progress, so the search reaches past the selected category.
        assertEquals(listOf("1", "2"), vm.ids())

        // Toggling the only favourite returns false and removes it; the poll waits for the
        // favourites category to disappear.
        assertFalse(vm.toggleFavorite(vm.uiState.value.streams.first { it.streamId == "3" }))
        waitUntil { vm.uiState.value.categories.none { it.categoryId == CAT_FAVORITES } }
        // Adding a favourite brings the category back at the head of the list.
        assertTrue(vm.toggleFavorite(vm.uiState.value.streams.first { it.streamId == "2" }))
        assertTrue(vm.isFavorite("2"))
        assertEquals(CAT_FAVORITES, vm.uiState.value.categories.first().categoryId)
    }

    @Test
    fun `detail info, stream url, saved position and watched toggle`() {
        progress.save("2", "movie", 180_000, 1_000_000)
        val vm = loadedViewModel()

        vm.selectMovie(vm.uiState.value.streams.first { it.streamId == "2" })
        // Detail info loads in the background; the poll waits for loadingInfo to end.
        waitUntil { !vm.uiState.value.loadingInfo }

        assertEquals("A plot", vm.uiState.value.movieInfo?.info?.plot)
        // Stream 2's container_extension mkv sets the URL's ending.
        assertEquals("${xtream.url}/movie/user/pass/2.mkv", vm.buildStreamUrl())
        assertEquals(180_000, vm.getSavedPosition("2"))
        assertFalse(vm.isWatched("2"))
        vm.markAsWatched("2")
        assertTrue(vm.isWatched("2"))
        // Marking as watched sets the progress fraction to 1 once the state updates.
        waitUntil { vm.uiState.value.streamProgress["2"] == 1f }
        vm.markAsUnwatched("2")
        assertFalse(vm.isWatched("2"))
        // After marking as unwatched, the saved position reads 0.
        assertEquals(0, vm.getSavedPosition("2"))
    }

    @Test
    fun `a failed load shows the error and retry loads again`() {
        // Without the categories action the first load ends in an error.
        xtream.actions.remove("get_vod_categories")
        val vm = MoviesViewModel(koin.get(), favorites, progress)
        waitUntil { vm.uiState.value.error != null }

        xtream.actions["get_vod_categories"] = "[]"
        vm.load(forceRefresh = true)
        waitUntil { !vm.uiState.value.isLoading && vm.uiState.value.streams.isNotEmpty() }
        assertNull(vm.uiState.value.error)
    }
}

/**
 * Sleeps 20 ms between checks of the condition on the calling thread; once timeoutMs of wall time
 * has passed, check throws IllegalStateException with the limit in its message.
 */
internal fun waitUntil(timeoutMs: Long = 5_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}
