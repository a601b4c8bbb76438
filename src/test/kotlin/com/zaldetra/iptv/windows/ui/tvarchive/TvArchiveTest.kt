/*
 * Checks the catch-up helpers over canned Xtream replies: which channels have an archive, which
 * programmes of a day are listed, and the timeshift URL. Times come from at, which turns a local
 * date and time in May 2024 into epoch seconds in the system zone, so the hours written in the
 * tests are local hours.
 */
package com.zaldetra.iptv.windows.ui.tvarchive

import com.zaldetra.iptv.windows.LoggedInTest
import com.zaldetra.iptv.windows.data.repository.LiveRepository
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class TvArchiveTest : LoggedInTest() {
    private val live = koin.get<LiveRepository>()

    private fun at(day: Int, hour: Int, minute: Int = 0) =
        LocalDateTime.of(2024, 5, day, hour, minute).atZone(ZoneId.systemDefault()).toEpochSecond()

    @Test
    fun `archive channels are those with tv_archive, narrowed by the search`() = runBlocking {
        xtream.actions["get_live_streams"] = """[{"stream_id":1,"name":"News One","tv_archive":1},
            {"stream_id":2,"name":"News Two","tv_archive":0},{"stream_id":3,"name":"Sport","tv_archive":1}]"""
        val streams = live.getStreams()
        assertEquals(listOf(1, 3), archiveChannels(streams, "").map { it.streamId })
        // The search is trimmed and case-insensitive, so " news " finds News One. News Two stays
        // out because its tv_archive is 0.
        assertEquals(listOf(1), archiveChannels(streams, " news ").map { it.streamId })
    }

    @Test
    fun `a day lists its aired programmes within the archive, by start time`() = runBlocking {
        // Each entry sends its title in Base64 and its start and stop as strings. The expected
        // titles are the plain text.
        fun entry(title: String, start: Long, stop: Long) = """{"title":"${Base64.getEncoder().encodeToString(title.toByteArray())}",
            "start_timestamp":"$start","stop_timestamp":"$stop"}"""
        // Late, Morning and On air are on May 1. Day before runs from 01:00 to 02:00 on April 30,
        // and Past archive runs from 00:59 to 01:00 on April 30.
        xtream.actions["get_simple_data_table"] = """{"epg_listings":[${entry("Late", at(1, 20), at(1, 21, 30))},
            ${entry("Morning", at(1, 8), at(1, 9))},${entry("On air", at(1, 22, 30), at(1, 23, 30))},
            ${entry("Day before", at(1, 1) - 86400, at(1, 2) - 86400)},
            ${entry("Past archive", at(1, 0, 59) - 86400, at(1, 1) - 86400)}]}"""
        val epg = live.getArchiveEpg("7")
        // With one archive day and now at 23:00 on May 1, the list is sorted by start. On air is
        // left out because it runs from 22:30 to 23:30, past now.
        val programs = archivePrograms(epg, "2024-05-01", archiveDays = 1, nowSeconds = at(1, 23))
        assertEquals(listOf("Morning", "Late"), programs.map { it.title })
        // With now at 01:00 on May 1, the archive starts at 01:00 on April 30. Day before,
        // starting exactly then, is kept, while Past archive, starting a minute earlier, is not.
        assertEquals(listOf("Day before"), archivePrograms(epg, "2024-04-30", archiveDays = 1, nowSeconds = at(1, 1)).map { it.title })
        // Late runs from 20:00 to 21:30, so the last field is 90 minutes. The fourth field is its
        // start in epoch seconds.
        assertEquals(ArchiveProgram("Late", "20:00", "21:30", at(1, 20), 90), programs[1])
        assertEquals("7", xtream.requests.last()["stream_id"])
    }

    @Test
    fun `catch-up URL is Xtream's timeshift form for the session`() {
        // The expected URL holds the duration 60, the local start as 2024-05-01:20-30, and the
        // stream id with .ts.
        val url = catchupUrl(credentials.getSession(), 7, at(1, 20, 30), 60)
        assertEquals("${xtream.url}/timeshift/user/pass/60/2024-05-01:20-30/7.ts", url)
        credentials.clearSession()
        // Once the session is cleared, the helper is expected to give an empty string instead of a
        // URL.
        assertEquals("", catchupUrl(credentials.getSession(), 7, at(1, 20, 30), 60))
    }
}
