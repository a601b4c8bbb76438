/*
 * Renders AppNavHost in a Compose test rule over the logged-in Koin graph, with a bare JFrame
 * window scope and an application scope that does nothing. The test owns the screen and
 * blocked-message states, so it can start on any screen and read where navigation ends. The local
 * server answers login with an active user and every catalogue action with an empty list. The
 * REVEAL tests wait until the screen leaves REVEAL; the language test steps the clock by hand.
 */
package com.zaldetra.iptv.windows

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.WindowState
import com.sun.net.httpserver.HttpServer
import com.zaldetra.iptv.windows.config.ActiveFlavor
import com.zaldetra.iptv.windows.data.repository.LanguagePreference
import com.zaldetra.iptv.windows.update.UpdateManager
import com.zaldetra.iptv.windows.update.UpdateState
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JFrame
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import okhttp3.OkHttpClient
import org.junit.Rule

/** The window's content from AppNavHost down, with a saved session. */
class WindowContentTest : LoggedInTest() {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Starts on REVEAL; AppNavHost writes each next screen into this state, and the tests read it
     * back.
     */
    private val screen = mutableStateOf(AppScreen.REVEAL)
    private val blockedMessage = mutableStateOf<String?>(null)

    init {
        xtream.actions["login"] = """{"user_info":{"auth":1,"status":"Active","exp_date":"1999999999"},"server_info":{}}"""
        // Every catalogue action REVEAL requests answers with an empty JSON array, so loading ends
        // without any data.
        listOf("get_live_streams", "get_vod_categories", "get_vod_streams", "get_series_categories", "get_series").forEach { xtream.actions[it] = "[]" }
    }

    private fun showApp() {
        val fullscreen = mutableStateOf(false)
        val windowScope = object : WindowScope { override val window = JFrame() }
        // exitApplication does nothing, so no navigation path can end the test run.
        val appScope = object : ApplicationScope { override fun exitApplication() {} }
        rule.setContent {
            // Each koin.get() argument is resolved from the graph by the type of AppNavHost's
            // parameter in that position.
            AppNavHost(mutableStateOf(false), windowScope, fullscreen, AtomicBoolean(false), appScope, koin.get(), WindowState(), fullscreen,
                credentials, koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(),
                UpdateManager(OkHttpClient()), screen, blockedMessage, mutableStateOf(UpdateState.Idle))
        }
    }

    private fun revealUntilDone() {
        showApp()
        // Waits up to 30 s and fails on timeout if REVEAL never moves on.
        rule.waitUntil(30_000) { screen.value != AppScreen.REVEAL }
    }

    @Test
    fun `REVEAL loads the catalogue, refreshes the session and goes on to PROFILE`() {
        revealUntilDone()
        assertEquals(AppScreen.PROFILE, screen.value)
        // The actions are compared as a set, with a missing action counted as login, so order and
        // repeats don't matter.
        assertEquals(setOf("login", "get_live_streams", "get_vod_categories", "get_vod_streams", "get_series_categories", "get_series"),
            xtream.requests.map { it["action"] ?: "login" }.toSet())
        // The expDate string comes from the login answer, which shows REVEAL refreshed the saved
        // session.
        assertEquals("1999999999", credentials.getSession()?.expDate)
    }

    @Test
    fun `a device blocked at startup goes back to LOGIN without its session`() {
        val backend = HttpServer.create(InetSocketAddress("127.0.0.1", URI(ActiveFlavor.backendUrl).port), 0).apply {
            createContext("/") { it.sendResponseHeaders(403, -1); it.close() }
            start()
        }
        try {
            revealUntilDone()
        } finally {
            backend.stop(0)
        }
        assertEquals(AppScreen.LOGIN, screen.value)
        assertFalse(credentials.hasSession())
        // A block found at startup drops the session and returns to LOGIN but leaves no message to
        // show.
        assertNull(blockedMessage.value)
    }

    @Test
    fun `the labels follow the chosen language`() {
        screen.value = AppScreen.MAIN
        // Starts in English; the finally block sets "ro" again so later tests see that language.
        LanguagePreference.language.value = "en"
        // MAIN never idles (its carousels and loaders keep running): the clock moves only by hand.
        rule.mainClock.autoAdvance = false
        try {
            showApp()
            // One frame after setContent composes the screen with the English labels.
            rule.mainClock.advanceTimeByFrame()
            rule.onNodeWithText("Settings").assertExists()
            LanguagePreference.language.value = "ro"
            // One more frame is enough for the language change to replace every label.
            rule.mainClock.advanceTimeByFrame()
            rule.onNodeWithText("Setări").assertExists()
            rule.onNodeWithText("Settings").assertDoesNotExist()
        } finally {
            LanguagePreference.language.value = "ro"
        }
    }
}
