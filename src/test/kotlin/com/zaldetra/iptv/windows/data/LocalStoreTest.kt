/*
 * Checks the favourites, watch-progress and profile repositories from the Koin graph against the
 * real database, which LoggedInTest empties and logs in. Favourites are keyed by stream id and
 * type. Progress is saved as a position and a duration per id and type. Both belong to the
 * selected profile, which the last test shows by switching and deleting profiles. The assertions
 * pin the thresholds, name rules and limits the repositories must keep.
 */
package com.zaldetra.iptv.windows.data

import com.zaldetra.iptv.windows.LoggedInTest
import com.zaldetra.iptv.windows.data.repository.FavoritesRepository
import com.zaldetra.iptv.windows.data.repository.ProfileManager
import com.zaldetra.iptv.windows.data.repository.WatchProgressRepository
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Favourites, watch progress and profiles over the real database, as the screens use them. */
class LocalStoreTest : LoggedInTest() {
    private val profiles = koin.get<ProfileManager>()
    private val favorites = koin.get<FavoritesRepository>()
    private val progress = koin.get<WatchProgressRepository>()

    /**
     * toggleFavorite returns true when it adds and false when it removes. Toggling a removed
     * favourite on again revives it with the new name, and only one live row remains.
     */
    @Test
    fun `favourites toggle, soft delete, revive, count and clear by type`() {
        assertTrue(favorites.toggleFavorite("1", "A", null, null, "live"))
        assertTrue(favorites.toggleFavorite("2", "B", null, null, "movie"))
        assertFalse(favorites.toggleFavorite("1", "A", null, null, "live"))
        assertFalse(favorites.isFavorite("1", "live"))
        assertTrue(favorites.toggleFavorite("1", "A2", "u", null, "live"))
        assertEquals(listOf("A2"), favorites.getFavorites("live").map { it.name })
        assertEquals(1, favorites.countByType("live"))

        // clearByType("live") keeps the movie favourite, so getFavorites() with no type lists only
        // stream "2".
        favorites.clearByType("live")

        assertEquals(0, favorites.countByType("live"))
        assertEquals(listOf("2"), favorites.getFavorites().map { it.streamId })
    }

    @Test
    fun `watch progress keeps positions, continue-watching thresholds, episode maps and deletes`() {
        // All durations are 100000, so the positions are m1 50%, m2 1%, m3 96%, m4 0, e1 91% and
        // e2 30%.
        progress.save("m1", "movie", 50_000, 100_000)
        progress.save("m2", "movie", 1_000, 100_000)
        progress.save("m3", "movie", 96_000, 100_000)
        progress.save("m4", "movie", 0, 100_000)
        progress.save("e1", "episode", 91_000, 100_000)
        progress.save("e2", "episode", 30_000, 100_000)

        assertEquals(50_000, progress.get("m1", "movie")?.positionMs)
        // A position of 0 gives no progress record back.
        assertNull(progress.get("m4", "movie"))
        // Only m1 counts as continue-watching: m2 at 1% and m3 at 96% fall outside the thresholds,
        // and m4 has nothing.
        assertEquals(listOf("m1"), progress.getContinueWatching("movie").map { it.streamId })
        // Each fraction is position over duration, for example 91000 / 100000 = 0.91. e9 has no
        // progress, so it gets no key.
        assertEquals(mapOf("e1" to 0.91f, "e2" to 0.3f), progress.getEpisodeProgressMap(listOf("e1", "e2", "e9")))
        // e2 is expected rather than e1, though e1 comes first in the list.
        assertEquals("e2", progress.getLastEpisodeInProgress(listOf("e1", "e2"))?.streamId)

        progress.delete("m1", "movie")
        progress.deleteByType("episode")

        // After m1 is deleted, 2 movie rows count among m2, m3 and m4; deleteByType leaves no
        // episodes.
        assertEquals(2, progress.countByType("movie"))
        assertEquals(0, progress.countByType("episode"))
    }

    @Test
    fun `profiles - main profile, limit of five, delete guard and cascade, the active one deleted`() {
        // With none yet, ensureMainProfileExists creates the single profile, and that profile is
        // marked isMain.
        profiles.ensureMainProfileExists()
        val main = profiles.getProfiles().single()
        assertTrue(main.isMain)
        // Five creations with a blank name: the first four are named "Profil 2" to "Profil 5", and
        // the fifth returns null, which caps the total at five with main.
        val created = (1..5).map { profiles.createProfile(" ", "x", 0L) }
        assertEquals(listOf("Profil 2", "Profil 3", "Profil 4", "Profil 5"), created.take(4).map { it?.displayName })
        assertNull(created[4])

        val kid = created[0]!!
        // The kid profile gets a favourite and progress, and main gets another favourite;
        // getFavorites then shows only the active profile's rows.
        profiles.selectProfile(kid)
        favorites.toggleFavorite("1", "Kid film", null, null, "movie")
        progress.save("m1", "movie", 10_000, 100_000)
        profiles.selectProfile(main)
        favorites.toggleFavorite("2", "Main film", null, null, "movie")
        assertEquals(listOf("Main film"), favorites.getFavorites().map { it.name })

        // Deleting main is expected to be refused: after the kid profile is deleted, 4 of the 5
        // remain.
        profiles.deleteProfile(main.id)
        profiles.selectProfile(kid)
        // Deleting the active profile leaves the active id as an empty string.
        profiles.deleteProfile(kid.id)

        assertEquals("", profiles.activeProfileFlow.value)
        assertEquals(4, profiles.countProfiles())
        assertEquals(listOf("Main film"), favorites.getFavorites().map { it.name })
        // Selecting the deleted kid profile again finds no favourites or progress, so its data
        // went with it.
        profiles.selectProfile(kid)
        assertEquals(0, favorites.countByType("movie") + progress.countByType("movie"))
    }
}
