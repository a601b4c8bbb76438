/*
 * Renders PinEntryDialog with the English strings and a PIN saved through CredentialsManager, then
 * types a wrong PIN and the right one into its text field. The success callback both unlocks
 * ParentalUnlockState and counts its calls, so one test checks the dialog's verdict and the unlock
 * period together.
 */
package com.zaldetra.iptv.windows.ui.components

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.zaldetra.iptv.windows.data.repository.CredentialsManager
import com.zaldetra.iptv.windows.ui.strings.LocalStrings
import com.zaldetra.iptv.windows.ui.strings.StringsEn
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.Rule
import org.junit.Test

/** The parental gate as MainScreen wires it: the dialog checks the saved PIN, success unlocks. */
class PinEntryDialogTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun `a wrong PIN is refused and cleared, the saved PIN unlocks for five minutes`() {
        // The PIN is saved before composition, so getPin() inside setContent already returns it.
        val credentials = CredentialsManager().apply { savePin("4321") }
        var successes = 0
        rule.setContent {
            CompositionLocalProvider(LocalStrings provides StringsEn) {
                PinEntryDialog(credentials.getPin(), onSuccess = { ParentalUnlockState.unlock(); successes++ }, onDismiss = {})
            }
        }
        val field = rule.onNode(hasSetTextAction())
        // Checked before any input, so the later isUnlocked check can only pass because of the
        // right PIN.
        assertFalse(ParentalUnlockState.isUnlocked())

        field.performTextInput("1234")
        rule.onNodeWithText(StringsEn.pinDialogError).assertExists()
        // Text input is inserted into what the field already holds, so this matches the saved PIN
        // only if the wrong entry was cleared.
        field.performTextInput("4321")

        assertEquals(1, successes)
        assertTrue(ParentalUnlockState.isUnlocked())
        assertEquals(5, ParentalUnlockState.minutesLeft())
        // Overwrites the PIN saved here so it does not carry into other tests.
        credentials.savePin("")
    }
}
