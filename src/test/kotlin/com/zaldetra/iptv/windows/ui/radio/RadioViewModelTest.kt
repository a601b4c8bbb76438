/*
 * Checks RadioViewModel against canned Xtream replies. It covers which live streams become radio
 * stations, the live URL it builds for a station, and the state left after a failed load.
 */
package com.zaldetra.iptv.windows.ui.radio

import com.zaldetra.iptv.windows.LoggedInTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class RadioViewModelTest : LoggedInTest() {

    /**
     * Builds a view model from Koin and waits up to ten seconds for its first state that is no
     * longer loading. It returns the model together with that settled state, so a test can both
     * call the model and read the result.
     */
    private fun loaded() = runBlocking {
        withTimeout(10_000) { RadioViewModel(koin.get()).let { vm -> vm to vm.uiState.first { !it.isLoading } } }
    }

    @Test
    fun `stations are the streams of the radio categories`() {
        // The expected stations, 11 and 13, are in categories 1 and 3, whose names contain radio
        // in different letter cases. Stream 12 is in Sport, and stream 14 has no category, so both
        // are left out.
        xtream.actions["get_live_categories"] = """[{"category_id":"1","category_name":"Radio FM"},
            {"category_id":"2","category_name":"Sport"},{"category_id":"3","category_name":"Talk RADIO"}]"""
        xtream.actions["get_live_streams"] = """[{"stream_id":11,"name":"Kiss","category_id":"1"},
            {"stream_id":12,"name":"Match","category_id":"2"},{"stream_id":13,"name":"Talk","category_id":"3"},
            {"stream_id":14,"name":"Loose"}]"""
        val (vm, state) = loaded()
        assertEquals(listOf(11, 13), state.stations.map { it.streamId })
        // A live URL is the server base, then live, user and pass, then the stream id with .ts.
        assertEquals("${xtream.url}/live/user/pass/11.ts", vm.buildStreamUrl(11))
    }

    @Test
    fun `a failed load leaves no stations and an error`() {
        // This test gives no get_live_streams reply, so the load is expected to end with an error
        // and no stations.
        xtream.actions["get_live_categories"] = """[{"category_id":"1","category_name":"Radio"}]"""
        val (_, state) = loaded()
        assertEquals(emptyList(), state.stations)
        assertNotNull(state.error)
    }
}
