/*
 * Exercises LiveTvViewModel over the Koin-provided repositories, with live categories, streams and
 * a short guide registered in init. The checks read uiState and getFilteredStreams, and wait
 * either on the state flow or on the server's request log. One test uses the server's hold hook
 * and a latch to keep one channel's guide request pending while another channel is chosen, so it
 * can check that only the latest selection's guide stays in the state.
 */
package com.zaldetra.iptv.windows.ui.livetv

import com.zaldetra.iptv.windows.LoggedInTest
import com.zaldetra.iptv.windows.data.repository.FavoritesRepository
import com.zaldetra.iptv.windows.ui.movies.waitUntil
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** LiveTvViewModel as WindowContentBody builds it, over the real repositories and a local Xtream server. */
class LiveTvViewModelTest : LoggedInTest() {
    private val favorites = koin.get<FavoritesRepository>()

    init {
        // Radio FM is expected to be dropped; the other two keep their ids 1 and 2.
        xtream.actions["get_live_categories"] = """[{"category_id":"1","category_name":"ROMANIA- Stiri"},
            {"category_id":"2","category_name":"Romania Divertisment"},{"category_id":"3","category_name":"Radio FM"}]"""
        xtream.actions["get_live_streams"] = """[{"stream_id":1,"name":"Stiri Unu","category_id":"1"},
            {"stream_id":2,"name":"Stiri Doi","category_id":"1"},{"stream_id":3,"name":"Fun","category_id":"2"}]"""
        // The title is stored encoded and read back through decodedTitle() below.
        xtream.actions["get_short_epg"] = """{"epg_listings":[{"id":"9","title":"SnVybmFs","start_timestamp":"100","stop_timestamp":"200"}]}"""
    }

    private fun LiveTvViewModel.await(what: (LiveTvUiState) -> Boolean): LiveTvUiState =
        runBlocking { withTimeout(5_000) { uiState.first(what) } }

    @Test
    fun `categories without radio, search, a channel and its guide (not a late one of the channel before), favourite toggle`() {
        val vm = LiveTvViewModel(koin.get(), favorites)
        val s = vm.await { it.categories.isNotEmpty() }
        assertEquals(listOf("Stiri", "Divertisment"), s.categories.map { it.categoryName })
        assertEquals("2", s.selectedCategoryId)
        assertEquals(listOf("Fun"), vm.getFilteredStreams().map { it.name })

        vm.selectCategory("1")
        vm.setSearchQuery("doi")
        // Search ignores case, and within category 1 the text doi matches only stream 2.
        assertEquals(listOf(2), vm.getFilteredStreams().map { it.streamId })
        vm.selectCategory("2")
        // Changing category drops the search text.
        assertEquals("", vm.uiState.value.searchQuery)

        val released = CountDownLatch(1)
        // The hook runs on the server for each request; for stream 2 it blocks until the latch
        // opens, for at most 5 s, so that channel's guide reply comes late.
        xtream.hold = { if (it["stream_id"] == "2") released.await(5, TimeUnit.SECONDS) }
        // put returns the guide from init, kept here to restore it; the late reply for stream 2 is
        // meant to differ from the one restored.
        val guide = xtream.actions.put("get_short_epg", """{"epg_listings":[{"id":"8","title":"TGF0ZQ==","start_timestamp":"1","stop_timestamp":"2"}]}""")!!
        vm.selectStream(s.streams[1])
        // Waits until stream 2's request has reached the server and is parked in the hold before
        // the guide is restored.
        waitUntil { xtream.requests.any { it["stream_id"] == "2" } }
        xtream.actions["get_short_epg"] = guide
        val stiri = s.streams.first()
        // Channel 1 is chosen while stream 2's guide is still pending; the hold matches only
        // stream 2, so this reply comes at once.
        vm.selectStream(stiri)
        assertEquals(stiri, vm.uiState.value.selectedStream)
        assertEquals("Jurnal", vm.await { it.epgEntries.isNotEmpty() }.epgEntries.single().decodedTitle())
        released.countDown()
        Thread.sleep(500)
        // After the late reply is released and given half a second to arrive, the guide must still
        // be channel 1's.
        assertEquals("Jurnal", vm.uiState.value.epgEntries.single().decodedTitle())
        // The live URL is built as server, live, user, password and id with .ts.
        assertEquals("${xtream.url}/live/user/pass/1.ts", vm.getStreamUrl(1))

        assertTrue(vm.toggleFavorite(stiri))
        assertTrue(vm.uiState.value.isFavorite)
        // Once a favourite exists, the favourites category is put first; removing the last
        // favourite takes it away again.
        assertEquals(LiveTvViewModel.FAVORITES_CATEGORY_ID, vm.uiState.value.categories.first().categoryId)
        vm.selectCategory(LiveTvViewModel.FAVORITES_CATEGORY_ID)
        assertEquals(listOf(stiri), vm.getFilteredStreams())
        assertFalse(vm.toggleFavorite(stiri))
        assertFalse(vm.uiState.value.isFavorite)
        assertTrue(vm.uiState.value.categories.none { it.categoryId == LiveTvViewModel.FAVORITES_CATEGORY_ID })
        vm.cancel()
    }

    @Test
    fun `a saved live favourite opens the Favorites category first`() {
        // Saved before the view model exists, so its first load already sees the favourite.
        favorites.toggleFavorite("3", "Fun", null, null, "live")
        val vm = LiveTvViewModel(koin.get(), favorites)
        val s = vm.await { it.categories.isNotEmpty() }
        // Favourites come first, then 1 and 2, with radio still left out.
        assertEquals(listOf(LiveTvViewModel.FAVORITES_CATEGORY_ID, "1", "2"), s.categories.map { it.categoryId })
        vm.selectCategory(LiveTvViewModel.FAVORITES_CATEGORY_ID)
        assertEquals(listOf("Fun"), vm.getFilteredStreams().map { it.name })
        vm.cancel()
    }

    @Test
    fun `a failed load shows its error and a retry loads again`() {
        val categories = xtream.actions.remove("get_live_categories")!!
        val vm = LiveTvViewModel(koin.get(), favorites)
        // Without the categories action the server answers 404, and the error text must contain
        // that code.
        assertTrue(vm.await { it.error != null }.error!!.contains("404"))
        xtream.actions["get_live_categories"] = categories
        // The error is cleared before the forced reload, after which the state must have no error
        // and no loading.
        vm.clearError()
        vm.load(forceRefresh = true)
        val s = vm.await { it.categories.isNotEmpty() }
        assertNull(s.error)
        assertFalse(s.isLoading)
        vm.cancel()
    }
}
