/*
 * Calls the top-level functions behind the settings screen directly, over the real database and
 * the local Xtream server. These are the favourite and history counts and their clearing, cache
 * clearing and PIN changes. The clear functions take a coroutine scope, Compose mutable states for
 * the counts and a message state, and report only through those states, so each test reads them
 * back. SettingsScreen itself is rendered only for the language switch and the logout
 * confirmation. Tests that change the PIN or the language set them back at the end, because both
 * outlive a single test.
 */
package com.zaldetra.iptv.windows.ui.settings

import com.zaldetra.iptv.windows.LoggedInTest
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zaldetra.iptv.windows.data.repository.FavoritesRepository
import com.zaldetra.iptv.windows.data.repository.LanguagePreference
import com.zaldetra.iptv.windows.data.repository.LiveRepository
import com.zaldetra.iptv.windows.data.repository.MoviesRepository
import com.zaldetra.iptv.windows.data.repository.SeriesRepository
import com.zaldetra.iptv.windows.data.repository.WatchProgressRepository
import com.zaldetra.iptv.windows.ui.strings.LocalStrings
import com.zaldetra.iptv.windows.ui.strings.StringsEn
import com.zaldetra.iptv.windows.ui.strings.StringsRo
import com.zaldetra.iptv.windows.update.UpdateManager
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test

/** Each settings action through the functions the settings screen calls, over the real database. */
class SettingsActionsTest : LoggedInTest() {
    @get:Rule val rule = createComposeRule()
    private val favorites = koin.get<FavoritesRepository>()
    private val progress = koin.get<WatchProgressRepository>()

    @Test
    fun `counts per type, and only the chosen favourite and history types are cleared`() = runBlocking {
        // One live and one movie favourite. The favourite counts map is expected to list live,
        // movie and series even when a type has none.
        favorites.toggleFavorite("1", "A", null, null, "live")
        favorites.toggleFavorite("2", "B", null, null, "movie")
        // History counts are expected to cover only movie and series, as the maps below show.
        progress.save("m1", "movie", 10_000, 100_000)
        progress.save("s1", "series", 10_000, 100_000)
        // The counts sit in mutable state because the clear functions write their refreshed counts
        // back into it.
        val favCounts = mutableStateOf(loadFavoriteCounts(favorites))
        val histCounts = mutableStateOf(loadWatchProgressCounts(progress))
        val message = mutableStateOf("")
        assertEquals(mapOf("live" to 1, "movie" to 1, "series" to 0), favCounts.value)

        // coroutineScope returns only after every coroutine launched in this scope finishes, so
        // the counts and message are final when the asserts run.
        coroutineScope { clearFavoriteTypes(StringsEn, setOf("live"), favorites, this, favCounts, message) }
        assertEquals(mapOf("live" to 0, "movie" to 1, "series" to 0), favCounts.value)
        assertEquals(StringsEn.favDeletedSuccess, message.value)

        // Only series history is cleared. m1 stays, so the counts show one movie and no series.
        coroutineScope { clearWatchProgressTypes(StringsEn, setOf("series"), progress, this, histCounts, message) }
        assertEquals(mapOf("movie" to 1, "series" to 0), histCounts.value)
        assertEquals(StringsEn.histDeletedSuccess, message.value)
    }

    @Test
    fun `clearing the cache makes every catalogue load from the server again`() = runBlocking {
        xtream.actions["get_vod_categories"] = """[{"category_id":"1","category_name":"A"}]"""
        xtream.actions["get_series_categories"] = """[{"category_id":"2","category_name":"B"}]"""
        xtream.actions["get_live_categories"] = """[{"category_id":"3","category_name":"C"}]"""
        val movies = koin.get<MoviesRepository>(); val series = koin.get<SeriesRepository>(); val live = koin.get<LiveRepository>()
        // Two rounds of the three category loads reach the server only three times, so the second
        // round is expected to be served from the repositories' caches.
        repeat(2) { movies.getCategories(); series.getCategories(); live.getCategories() }
        // orEmpty lets requests without an action count as non-category requests instead of
        // failing.
        assertEquals(3, xtream.requests.count { it["action"].orEmpty().endsWith("_categories") })

        // After the caches are cleared, each repository fetches again, which brings the category
        // requests to six.
        clearRepositoryCaches(movies, series, live)
        movies.getCategories(); series.getCategories(); live.getCategories()

        assertEquals(6, xtream.requests.count { it["action"].orEmpty().endsWith("_categories") })
    }

    @Test
    fun `a new PIN needs the current one, four digits and the same confirmation`() {
        // After saving an empty PIN, getPin is expected to give 0000, which the checks below use
        // as the current PIN.
        credentials.savePin("")
        // Each rejected call breaks one rule: a wrong current PIN, a three-digit PIN, or a
        // confirmation that differs.
        assertEquals(StringsEn.settingsParentalErrCurrent, changePin(StringsEn, credentials, "1111", "1234", "1234"))
        assertEquals(StringsEn.settingsParentalErrLength, changePin(StringsEn, credentials, "0000", "123", "123"))
        assertEquals(StringsEn.settingsParentalErrMatch, changePin(StringsEn, credentials, "0000", "1234", "1235"))
        // None of the rejected attempts changed the stored PIN.
        assertEquals("0000", credentials.getPin())
        assertEquals(StringsEn.settingsParentalSuccess, changePin(StringsEn, credentials, "0000", "1234", "1234"))
        assertEquals("1234", credentials.getPin())
        // Clears the PIN again so later tests start from the same state.
        credentials.savePin("")
    }

    @Test
    fun `the language tab switches at once and logout runs only once confirmed`() {
        // The screen starts in Romanian so that the switch to English can be seen.
        LanguagePreference.set("ro")
        var loggedOut = false
        rule.setContent {
            // The strings are chosen inside setContent from the language preference, so the screen
            // is expected to follow the preference that its language tab sets.
            CompositionLocalProvider(LocalStrings provides if (LanguagePreference.language.value == "en") StringsEn else StringsRo) {
                SettingsScreen(
                    credentials, koin.get(), favorites, progress, koin.get(), koin.get(), koin.get(),
                    UpdateManager(koin.get())
                ) { loggedOut = true }
            }
        }
        rule.onNodeWithText(StringsRo.settingsMenuLanguage).performClick()
        rule.onNodeWithText(StringsRo.settingsLangEnglish).performClick()
        // The English title appears right after the click, with no restart.
        rule.onNodeWithText(StringsEn.settingsLanguageTitle).assertExists()
        assertEquals("en", LanguagePreference.language.value)

        // The first click on Logout only asks for confirmation, so the callback has not run yet.
        rule.onNodeWithText(StringsEn.settingsMenuLogout).performClick()
        assertFalse(loggedOut)
        // The confirmation adds a second node with the Logout text. onLast picks that one, and
        // clicking it runs the callback.
        rule.onAllNodesWithText(StringsEn.settingsMenuLogout).onLast().performClick()
        assertTrue(loggedOut)
        // Sets Romanian back, as this test found it.
        LanguagePreference.set("ro")
    }
}
