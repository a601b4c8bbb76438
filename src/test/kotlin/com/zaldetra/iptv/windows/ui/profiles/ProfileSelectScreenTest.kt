/*
 * Drives ProfileSelectScreen against the real ProfileManager through its visible labels, and waits
 * on counts of text nodes between steps because the list updates only after each action. The steps
 * form one sequence: the first visit makes the main profile, a second profile is added, renamed
 * and deleted, and then the main profile is chosen, which must reach the callback and also become
 * the active profile.
 */
package com.zaldetra.iptv.windows.ui.profiles

import com.zaldetra.iptv.windows.LoggedInTest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.zaldetra.iptv.windows.data.local.entity.ProfileEntity
import com.zaldetra.iptv.windows.data.repository.ProfileManager
import kotlin.test.assertEquals
import org.junit.Rule
import org.junit.Test

/** The profile screen's own form over the real database: first entry, create, edit, delete, select. */
class ProfileSelectScreenTest : LoggedInTest() {
    @get:Rule val rule = createComposeRule()
    private val profiles = koin.get<ProfileManager>()

    /**
     * Waits up to 5 s for exactly count nodes with the text; a count of 0 checks that it has gone.
     */
    private fun waitForText(text: String, count: Int = 1) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().size == count }

    @Test
    fun `first entry makes the main profile, then create, edit, delete and select`() {
        var chosen: ProfileEntity? = null
        rule.setContent { ProfileSelectScreen(profiles) { chosen = it } }
        waitForText("Principal")

        rule.onNodeWithText("Adaugă profil").performClick()
        // Creating without typing a name is expected to give Profil 2.
        rule.onNodeWithText("Creeaza").performClick()
        waitForText("Profil 2")

        rule.onNodeWithText("Editare profiluri").performClick()
        rule.onNodeWithText("Profil 2").performClick()
        // The edit form has one text field, so hasSetTextAction finds it alone.
        rule.onNode(hasSetTextAction()).performTextReplacement("Copii")
        rule.onNodeWithText("Salveaza").performClick()
        waitForText("Copii")

        rule.onNodeWithContentDescription("Sterge").performClick()
        // The first Sterge is the icon, found by its content description; the second is the
        // confirming button, found by its text.
        rule.onNodeWithText("Sterge").performClick()
        waitForText("Copii", 0)
        assertEquals(listOf("Principal"), profiles.getProfiles().map { it.displayName })

        rule.onNodeWithText("Gata").performClick()
        rule.onNodeWithText("Principal").performClick()
        // The main profile's id equals the logged-in username, user.
        assertEquals("user", chosen?.id)
        assertEquals("user", profiles.getActiveProfileId())
    }
}
