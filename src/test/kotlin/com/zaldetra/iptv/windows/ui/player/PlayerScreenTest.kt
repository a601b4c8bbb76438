/*
 * Plays generated silent WAV files through a real VlcjPlayerManager inside PlayerScreen, stepping
 * the Compose clock frame by frame against wall time because the screen's progress loop never
 * idles. The tests check that a movie with no next episode calls onStop at its end, that progress
 * callbacks keep each stream's position under its own id when the request changes and when the
 * user goes back, and that a stop after release leaves the manager Idle. One manager serves each
 * test and is released in tearDown.
 */
package com.zaldetra.iptv.windows.ui.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import com.zaldetra.iptv.windows.player.VlcjPlayerManager
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.test.AfterTest
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.Rule
import org.junit.Test

/** PlayerScreen with the real libvlc player on short silent WAV files (needs libvlc and vlc-plugin-base). */
@OptIn(ExperimentalTestApi::class)
class PlayerScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * The third test releases this manager itself, after which tearDown releases it a second time.
     */
    private val manager = VlcjPlayerManager()

    @AfterTest
    fun tearDown() = manager.release()

    /** The screen's effects never idle (its progress loop), so the clock is stepped by hand against wall time. */
    private fun pumpUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            rule.mainClock.advanceTimeByFrame()
            // The 16 ms sleep gives libvlc's own threads real time to play between frames.
            Thread.sleep(16)
        }
    }

    @Test
    fun `a title without a next episode leaves the screen by itself at its end`() {
        var stops = 0
        rule.mainClock.autoAdvance = false
        rule.setContent {
            // A 3 s file ends soon, so reaching onStop does not wait long.
            PlayerScreen(playerManager = manager, title = "Film", streamUrl = silentWav("end", 3), mediaType = "movie", mediaId = "1", onStop = { stops++ })
        }
        pumpUntil { stops > 0 }
    }

    @Test
    fun `on auto-next and on back, each stream's position goes to its own onProgress`() {
        val urls = mapOf("a" to silentWav("a", 20), "b" to silentWav("b", 20))
        val saved = mutableListOf<Pair<String, Long>>()
        // Compose state, so changing current or shown recomposes the content.
        var current by mutableStateOf("a")
        var shown by mutableStateOf(true)
        var stopPosition = 0L
        rule.mainClock.autoAdvance = false
        rule.setContent {
            val id = current
            // Each composition captures the id it read, so onProgress records the id of the stream
            // that PlayerScreen was showing.
            if (shown) PlayerScreen(
                playerManager = manager, title = id, streamUrl = urls.getValue(id), mediaType = "episode", mediaId = id,
                onProgress = { pos, _ -> saved += id to pos }, onStop = { stopPosition = manager.positionMs.value; shown = false },
            )
        }
        // Waits until stream a has passed 500 ms, so there is a position worth saving.
        pumpUntil { manager.positionMs.value > 500 }
        current = "b" // as MainScreen's onNextEpisode replaces the request
        // After the switch, a's position must reach onProgress under id a, and b must be playing
        // past 500 ms.
        pumpUntil { saved.isNotEmpty() && manager.positionMs.value > 500 }
        val before = saved.size
        rule.onRoot().performMouseInput { moveBy(Offset(5f, 5f)) } // shows the controls
        // The mouse move brings up the controls, and 400 ms lets them appear before the back
        // button is clicked.
        rule.mainClock.advanceTimeBy(400)
        rule.onNodeWithContentDescription("Înapoi").performClick()
        pumpUntil { saved.size > before }

        assertTrue(stopPosition > 0, "onStop must still see the position to save it")
        // The periodic save (every 10 s) may add entries, but never under the other stream's id.
        assertEquals(listOf("a", "b"), saved.map { it.first }.distinct())
        assertEquals("b", saved.last().first)
        // No saved position is 0, so neither the switch nor the back step records a reset
        // position.
        assertTrue(saved.all { it.second > 0 })
    }

    /** A mono 8 kHz 8-bit WAV of silence, as a file path. */
    @Test
    fun `a stop after release, as a screen's dispose at window close, leaves the released player alone`() {
        manager.play(silentWav("release", 5), vod = true)
        // One second of wall time lets playback start before the release.
        Thread.sleep(1000)
        manager.release()
        // A stop after release must leave the released player alone, with the state still Idle.
        manager.stop()
        assertEquals(VlcjPlayerManager.PlayerState.Idle, manager.state.value)
    }

    private fun silentWav(name: String, seconds: Int): String {
        // 8,000 one-byte samples per second, so 3 s makes 24,000 bytes; 0x80 is the midpoint of
        // unsigned 8-bit PCM, which is silence.
        val data = ByteArray(8000 * seconds) { 0x80.toByte() }
        // Standard 44-byte RIFF header: a RIFF size of 36 plus the data, a 16-byte fmt chunk, PCM
        // format 1, one channel, 8000 Hz, 8000 bytes per second, a block align of 1 and 8 bits,
        // then the data chunk size.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(data.size)
        // Written to the home directory under the given name, so rerunning a test overwrites its
        // own file.
        val file = File(System.getProperty("user.home"), "$name.wav")
        file.parentFile.mkdirs()
        file.writeBytes(header.array() + data)
        return file.absolutePath
    }
}
