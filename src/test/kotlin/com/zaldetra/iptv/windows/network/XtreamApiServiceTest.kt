/*
 * Feeds Xtream-shaped JSON through the local server and reads it back through the Live, Movies and
 * Series repositories from the logged-in Koin graph. The bodies mix quoted and bare numbers,
 * nulls, missing fields and arrays, so the assertions pin how each field decodes. The second test
 * shows that a non-JSON body fails with IOException for categories but gives an empty EPG list.
 */
package com.zaldetra.iptv.windows.network

import com.zaldetra.iptv.windows.LoggedInTest
import com.zaldetra.iptv.windows.data.repository.LiveRepository
import com.zaldetra.iptv.windows.data.repository.MoviesRepository
import com.zaldetra.iptv.windows.data.repository.SeriesRepository
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class XtreamApiServiceTest : LoggedInTest() {

    @Test
    fun `catalogues decode Xtream JSON through the repositories`() = runBlocking {
        xtream.actions["get_live_categories"] = """[{"category_id":"1","category_name":"ROMANIA-News","parent_id":0}]"""
        // Stream 8 has category "2" and few fields, so getStreamsForCategory("1") must leave it
        // out.
        xtream.actions["get_live_streams"] = """[{"stream_id":7,"name":"News 1","stream_icon":"","category_id":"1","tv_archive":1,"tv_archive_duration":"3","extra":null},
            {"stream_id":8,"name":"Other","category_id":"2"}]"""
        // stream_id and is_adult arrive quoted and are read back as the strings "11" and "1".
        xtream.actions["get_vod_streams"] = """[{"stream_id":"11","name":"Film","rating":"7.5","added":"1700000000","category_id":"3","container_extension":"mkv","is_adult":"1"}]"""
        xtream.actions["get_vod_info"] = """{"info":{"plot":"P","releasedate":"2020-01-02","backdrop_path":["b.jpg"]},"movie_data":{"stream_id":11,"name":"Film","category_id":"3","container_extension":"mkv"}}"""
        xtream.actions["get_series"] = """[{"series_id":"21","name":"Show","cover":"c.jpg","category_id":"4","last_modified":"1700000001"}]"""
        xtream.actions["get_series_info"] = """{"seasons":[{"season_number":1}],"info":{"name":"Show"},"episodes":{"1":[{"id":"301","title":"E1","episode_num":1,"container_extension":"mp4"}]}}"""
        // The listing's title is encoded; decodedTitle must turn it into the text the assertion
        // expects.
        xtream.actions["get_short_epg"] = """{"epg_listings":[{"id":"1","title":"TmV3cw==","start_timestamp":"100","stop_timestamp":"200"}]}"""
        val live = koin.get<LiveRepository>()
        val movies = koin.get<MoviesRepository>()
        val series = koin.get<SeriesRepository>()

        assertEquals("ROMANIA-News", live.getCategories().single().categoryName)
        assertEquals(listOf(7), live.getStreamsForCategory("1").map { it.streamId })
        assertEquals(1, live.getStreams().first().tvArchive)
        assertEquals("News", live.getShortEpg("7").single().decodedTitle())
        // The live URL is built from the session's server, user "user" and password "pass" saved
        // by LoggedInTest, then the stream id and .ts.
        assertEquals("${xtream.url}/live/user/pass/7.ts", live.buildStreamUrl(7))
        val film = movies.getStreams().single()
        assertEquals(listOf("11", "1", "mkv"), listOf(film.streamId, film.isAdult, film.containerExtension))
        val info = movies.getVodInfo("11")!!
        assertEquals(listOf("b.jpg"), info.info?.backdropPath)
        assertEquals("mkv", info.movieData?.containerExtension)
        assertEquals("21", series.getSeries().single().seriesId)
        // Episodes are keyed by the season number as a string, and episode_num decodes as a
        // number.
        assertEquals(1, series.getSeriesInfo("21")!!.episodes["1"]!!.single().episodeNum)
        // getSeriesInfo sends the id as the series_id query parameter.
        assertTrue(xtream.requests.any { it["action"] == "get_series_info" && it["series_id"] == "21" })
    }

    @Test
    fun `a video body instead of JSON is refused`() = runBlocking {
        xtream.actions["get_live_categories"] = "\u0000\u0000\u0001 binary"
        // With forceRefresh set, the binary body must fail with IOException rather than decode.
        assertFailsWith<IOException> { koin.get<LiveRepository>().getCategories(forceRefresh = true) }
        xtream.actions["get_short_epg"] = "#EXTM3U\n#EXTINF"
        // M3U text in place of EPG JSON gives an empty list instead of an exception.
        assertEquals(emptyList(), koin.get<LiveRepository>().getShortEpg("7"))
    }
}
