/*
 * Shows a modal card with a lock icon, a masked field, an optional error line and a Cancel button.
 * The typed value lives in remembered local state and is checked in the field's change handler.
 * The outcome leaves through the two callbacks: onSuccess for a match, and onDismiss for Cancel or
 * a dismiss request. correctPin must be exactly four digits, or no entry can ever match.
 */
package com.zaldetra.iptv.windows.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.zaldetra.iptv.windows.ui.strings.LocalStrings
import com.zaldetra.iptv.windows.ui.theme.AppColors

/**
 * Asks for the 4-digit parental PIN. The fourth digit checks it: the right PIN calls onSuccess,
 * a wrong one shows the error and clears the field.
 */
@Composable
fun PinEntryDialog(correctPin: String, onSuccess: () -> Unit, onDismiss: () -> Unit) {
    val s = LocalStrings.current
    // Holds at most four digits and is reset to empty after a wrong attempt.
    var pin by remember { mutableStateOf("") }
    // Stays true after a wrong PIN until the next non-empty entry shorter than four digits;
    // emptying the field does not reset it.
    var wrong by remember { mutableStateOf(false) }
    // Remembered, so the same requester is attached to the field and used by the launch effect.
    val focus = remember { FocusRequester() }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.width(340.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = AppColors.bgCard)
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(Icons.Default.Lock, null, tint = AppColors.accentLight, modifier = Modifier.size(36.dp))
                Text(s.pinDialogSubtitle, color = Color.White, fontSize = 15.sp, textAlign = TextAlign.Center)
                // Input is cleaned before the check. Pasting "12a345" keeps the digits "12345" and
                // takes the first four, "1234", which is compared at once, so one paste can end in
                // success or an error.
                OutlinedTextField(
                    value = pin,
                    onValueChange = { v ->
                        pin = v.filter { it.isDigit() }.take(4)
                        if (pin.length == 4) {
                            // A match calls onSuccess and leaves the field full; the dialog goes
                            // away only when the caller stops showing it. A mismatch sets the
                            // error and empties the field for a new try.
                            if (pin == correctPin) onSuccess() else { wrong = true; pin = "" }
                        } else if (pin.isNotEmpty()) wrong = false
                    },
                    singleLine = true,
                    isError = wrong,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    textStyle = TextStyle(color = Color.White, fontSize = 24.sp, textAlign = TextAlign.Center, letterSpacing = 8.sp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = AppColors.accentLight,
                        unfocusedBorderColor = Color.White.copy(alpha = 0.3f),
                        cursorColor = Color.White
                    ),
                    modifier = Modifier.width(180.dp).focusRequester(focus)
                )
                // Inside the dialog, so the field is placed before it takes the focus.
                LaunchedEffect(Unit) { focus.requestFocus() }
                // Shown only while wrong is true, below the field.
                if (wrong) Text(s.pinDialogError, color = AppColors.error, fontSize = 13.sp)
                // Cancel calls the same onDismiss as a dismiss request, so the caller cannot tell
                // the two apart.
                TextButton(onClick = onDismiss) {
                    Text(s.pinDialogCancel, color = Color.White.copy(alpha = 0.6f))
                }
            }
        }
    }
}
