/*
 * Lays out the body of a dialog that confirms deleting a profile: a title, a centered warning that
 * names the profile's displayName, and a row with a cancel button and a delete button. The
 * composable only reports the user's choice, calling onDismiss from the outlined button and
 * onConfirm from the filled one. The deletion itself happens wherever the caller's onConfirm
 * leads. The muted text and the cancel button use MUTED, and the delete button uses ERROR_RED.
 */
package com.zaldetra.iptv.windows.ui.profiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldetra.iptv.windows.data.local.entity.ProfileEntity

@Composable
internal fun ColumnScope.ProfileDeleteDialogContent(
    profile: ProfileEntity,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The 28dp padding sits on this inner column, so the content is inset inside the caller's
    // container.
    Column(
        modifier = Modifier.padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "Sterge profilul",
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(16.dp))
        // The display name is quoted inside the message, and center alignment keeps wrapped lines
        // balanced under the title.
        Text(
            text = "Profilul \"${profile.displayName}\" si datele sale vor fi sterse definitiv.",
            color = MUTED,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
        // Both buttons use weight(1f) in a full-width row, so they split the width left after the
        // 12dp gap equally.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MUTED),
            ) { Text("Anuleaza") }
            // Confirm takes no profile argument, so the caller must already know which profile is
            // being deleted.
            Button(
                onClick = onConfirm,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = ERROR_RED),
            ) { Text("Sterge", color = Color.White) }
        }
    }
}
