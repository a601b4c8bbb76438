/*
 * Starts the app's Koin graph and points the forced DNS at a local TestXtreamServer that accepts
 * any login. It then opens the real main window on its own thread and drives it with an AWT Robot.
 * Each test goes through withWindow, which waits for the window to show, clicks it for focus, runs
 * the checks and exits the application in a finally block. Without a saved session no request
 * reaches the server until a typed username and password are submitted. With one, the catalogue
 * loads at once. tearDown clears the session and forced DNS and stops Koin, so each test instance
 * builds a fresh graph.
 */
package com.zaldetra.iptv.windows

import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.application
import com.zaldetra.iptv.windows.data.repository.CredentialsManager
import com.zaldetra.iptv.windows.di.appModule
import com.zaldetra.iptv.windows.update.UpdateManager
import java.awt.Robot
import java.awt.Window
import java.awt.event.KeyEvent
import java.awt.image.BufferedImage
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import okhttp3.OkHttpClient
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/** The real window as main opens it, driven with the keyboard: the first screen follows the saved session. */
class StartScreenTest {
    /**
     * startKoin runs once per test instance, and Koin refuses a second start on a live global
     * context, so tearDown's stopKoin must run before the next instance is built.
     */
    private val koin = startKoin { modules(appModule) }.koin
    private val credentials = koin.get<CredentialsManager>()
    private val xtream = TestXtreamServer()
    /**
     * A 30 ms pause after each robot event gives the window time to handle every key before the
     * next one arrives.
     */
    private val robot = Robot().apply { autoDelay = 30 }

    /**
     * The window must start without a session, so any saved one is cleared. Calls are routed to
     * the local server through the forced DNS, and login is made to answer with an active user
     * with auth 1.
     */
    init {
        credentials.clearSession()
        credentials.saveForcedDns(xtream.url)
        xtream.actions["login"] = """{"user_info":{"auth":1,"status":"Active","exp_date":"1999999999"},"server_info":{}}"""
    }

    @AfterTest
    fun tearDown() {
        credentials.clearSession()
        credentials.saveForcedDns(null)
        xtream.close()
        stopKoin()
    }

    /**
     * Polls every 100 ms until the condition holds or ms have passed, then checks once more, so a
     * condition met right at the deadline still counts.
     */
    private fun waitFor(ms: Long, condition: () -> Boolean): Boolean {
        val until = System.currentTimeMillis() + ms
        while (!condition() && System.currentTimeMillis() < until) Thread.sleep(100)
        return condition()
    }

    /** Opens the window, runs [block] once it shows, and closes it again. */
    private fun withWindow(block: (Window) -> Unit) {
        // Captured from inside application so the finally block can exit it, because application
        // keeps its thread busy until the app exits.
        var scope: ApplicationScope? = null
        val app = thread {
            application(exitProcessOnExit = false) {
                scope = this
                // MainWindowContent returns a function that is applied to this application scope;
                // it gets a fresh UpdateManager and a blank 16x16 ARGB image.
                MainWindowContent(koin, UpdateManager(OkHttpClient()), BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))(this)
            }
        }
        try {
            // Waits up to 20 s for any window to show; the first showing one is then taken as the
            // app's window.
            assertTrue(waitFor(20_000) { Window.getWindows().any { it.isShowing } })
            val window = Window.getWindows().first { it.isShowing }
            // Under a bare X server the window gets the keyboard only once it is clicked.
            robot.mouseMove(window.x + window.width / 2, window.y + 5)
            robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK)
            robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK)
            assertTrue(waitFor(5_000) { window.isFocused })
            block(window)
        } finally {
            // exitApplication runs on the Swing event thread. join waits at most 10 s, so a stuck
            // app thread delays the test by no more than that.
            SwingUtilities.invokeAndWait { scope?.exitApplication() }
            app.join(10_000)
        }
    }

    /**
     * Each key is pressed and released before the next. So U, TAB, P, ENTER types u, moves on,
     * types p and submits, which the first test expects as username u and password p.
     */
    private fun press(vararg keys: Int) = keys.forEach { robot.keyPress(it); robot.keyRelease(it) }

    /**
     * The catalogue load counts as started once any get_live_streams request has reached the
     * server.
     */
    private fun loaded() = xtream.requests.any { it["action"] == "get_live_streams" }

    @Test
    fun `without a session the window opens on LOGIN, and a typed login goes on to REVEAL's load`() = withWindow {
        // Three seconds with no request recorded shows that the LOGIN screen called nothing on its
        // own.
        Thread.sleep(3_000)
        assertEquals(emptyList(), xtream.requests)
        press(KeyEvent.VK_U, KeyEvent.VK_TAB, KeyEvent.VK_P, KeyEvent.VK_ENTER)
        assertTrue(waitFor(15_000) { loaded() })
        // The first recorded query is the login: only the typed credentials, with no action key.
        assertEquals(mapOf("username" to "u", "password" to "p"), xtream.requests.first())
    }

    @Test
    fun `with a saved session the window opens on REVEAL, which loads the catalogue, and F11 toggles fullscreen`() {
        // The session is saved before the window opens, so the window starts on REVEAL instead of
        // LOGIN.
        xtream.login(credentials)
        withWindow { window ->
            assertTrue(waitFor(15_000) { loaded() })
            // The screen bounds are read before F11; fullscreen is judged by the window's bounds
            // equalling them, and leaving it by the bounds differing again.
            val screen = window.graphicsConfiguration.bounds
            press(KeyEvent.VK_F11)
            assertTrue(waitFor(5_000) { window.bounds == screen })
            press(KeyEvent.VK_F11)
            assertTrue(waitFor(5_000) { window.bounds != screen })
        }
    }
}
