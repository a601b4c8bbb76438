/*
 * Renders a profile create or edit form inside a caller-provided column: a title, a live avatar
 * preview, a name field, an emoji row, a color row and two buttons. The three MutableState holders
 * belong to the caller, and every pick and keystroke writes straight into them. Because
 * composition reads their values, the preview and the selection marks redraw on each change.
 * Nothing is handed back until the confirm button calls onCreate with the trimmed name, emoji and
 * color; the cancel button only forwards onDismiss.
 */
package com.zaldetra.iptv.windows.ui.profiles

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The constructor captures the caller's state and callbacks once, and invoke is the composable
 * entry. The same instance can render again and still show current values, because it reads .value
 * on each composition.
 */
internal class ProfileCreateDialogContent(
    private val isEditing: Boolean,
    private val selectedColor: MutableState<Long>,
    private val selectedEmoji: MutableState<String>,
    private val profileName: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val onCreate: (String, String, Long) -> Unit
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // isEditing changes only this title and the confirm label passed to
            // ProfileCreateButtonText; every field behaves the same in both modes.
            Text(
                if (isEditing) "Editeaza profilul" else "Profil nou",
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The preview below turns the stored Long into a color with toInt(), which keeps only
            // the low 32 bits as ARGB. For example, 0xFF336699L gives an opaque color, so stored
            // values must carry their alpha in bits 24 to 31.
            Spacer(Modifier.height(20.dp))

            // Preview avatar
            Box(
                modifier = Modifier
                    .size(80.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(selectedColor.value.toInt()))
                    .border(2.dp, FOCUS_CLR.copy(alpha = 0.4f), RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
                // Reading selectedEmoji.value here subscribes the preview to that state, so
                // picking a tile below updates it at once.
                Text(selectedEmoji.value, fontSize = 36.sp)
            }
            // The name field below rejects, as a whole, any edit that would exceed 20 characters.
            // Pasting 25 characters into an empty field leaves it empty rather than truncating the
            // text.
            Spacer(Modifier.height(20.dp))

            // Name field
            OutlinedTextField(
                value = profileName.value,
                onValueChange = { if (it.length <= 20) profileName.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nume") },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor      = FOCUS_CLR,
                    unfocusedBorderColor    = MUTED.copy(alpha = 0.4f),
                    focusedTextColor        = Color.White,
                    unfocusedTextColor      = Color.White,
                    cursorColor             = Color.White,
                    focusedLabelColor       = FOCUS_CLR,
                    unfocusedLabelColor     = MUTED
                )
            )
            Spacer(Modifier.height(20.dp))

            // Emoji picker
            Text("Avatar", color = MUTED, fontSize = 12.sp,
                modifier = Modifier.align(Alignment.Start))
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each tile remembers its own interaction source, so hover is tracked per tile.
                // The remember call inside the loop is tied to position, so reordering
                // AVATAR_EMOJIS would move remembered hover state to other tiles.
                AVATAR_EMOJIS.forEach { emoji ->
                    val src     = remember { MutableInteractionSource() }
                    // hovered only becomes true because hoverable(src) below feeds this same
                    // source. The clickable modifier uses its own internal source, so dropping
                    // hoverable would leave tiles unhighlighted on mouse-over.
                    val hovered by src.collectIsHoveredAsState()
                    val selected = emoji == selectedEmoji.value
                    // Clip comes before background, so the fill follows the rounded corners. Only
                    // the selected tile gets a border, while hover alone changes just the fill.
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(if (selected || hovered) SURF_SEL else SURF_BG)
                            .then(if (selected) Modifier.border(2.dp, FOCUS_CLR, RoundedCornerShape(6.dp)) else Modifier)
                            .hoverable(src)
                            .clickable { selectedEmoji.value = emoji },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(emoji, fontSize = 20.sp)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))

            // Color picker
            Text("Culoare", color = MUTED, fontSize = 12.sp,
                modifier = Modifier.align(Alignment.Start))
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Selection is plain Long equality. A stored color that is not in AVATAR_COLORS
                // marks no circle, and a value listed twice would mark both circles.
                AVATAR_COLORS.forEach { c ->
                    Box(
                        modifier = Modifier
                            .size(34.dp)
                            .clip(CircleShape)
                            .background(Color(c.toInt()))
                            .then(if (c == selectedColor.value) Modifier.border(3.dp, Color.White, CircleShape) else Modifier)
                            .clickable { selectedColor.value = c },
                        contentAlignment = Alignment.Center
                    ) {
                        // The check icon has a null content description, so the white border and
                        // check act only as visual cues.
                        if (c == selectedColor.value) Icon(Icons.Default.Check, null,
                            Modifier.size(16.dp), Color.White)
                    }
                }
            }
            Spacer(Modifier.height(28.dp))

            // Buttons
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons take weight 1f, so they split the row width equally after the 12 dp
                // gap.
                OutlinedButton(
                    onClick  = onDismiss,
                    modifier = Modifier.weight(1f),
                    colors   = ButtonDefaults.outlinedButtonColors(contentColor = MUTED)
                ) { Text("Anuleaza") }

                // The name is trimmed only here, so the 20-character cap applies to the untrimmed
                // text; a blank or all-space name is left to the manager's numbered default.
                Button(
                    onClick  = {
                        val name = profileName.value.trim()
                        onCreate(name, selectedEmoji.value, selectedColor.value)
                    },
                    modifier = Modifier.weight(1f),
                    colors   = ButtonDefaults.buttonColors(containerColor = ACCENT)
                ) { ProfileCreateButtonText(isEditing) }
            }
        }
    }
}
