/*
 * Shows the create-button label in white, with wording that depends on isEditing.
 */
package com.zaldetra.iptv.windows.ui.profiles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun RowScope.ProfileCreateButtonText(isEditing: Boolean) {
    // Editing shows the save label; otherwise the create label is shown.
    Text(
        text = if (isEditing) "Salveaza" else "Creeaza",
        color = Color.White,
    )
}
