/*
 * Shows a full-screen notice that the subscription expires today, with one button that passes
 * control back to the caller through onClick. The dialog keeps no state of its own, so whether it
 * closes depends entirely on what the caller does in onClick. All text comes from LocalStrings, so
 * it follows whichever strings are provided. The layout is a gradient backdrop with a centered
 * translucent card holding a title, a message and the button.
 */
package com.zaldetra.iptv.windows.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zaldetra.iptv.windows.ui.strings.LocalStrings
import com.zaldetra.iptv.windows.ui.theme.AppColors

/**
 * Stops of the backdrop gradient, listed top to bottom; Brush.verticalGradient spaces them evenly
 * over the height.
 */
private val BG_TOP    = Color(0xFF1A1A2E)
private val BG_MID    = Color(0xFF0D0D1A)
private val BG_BOTTOM = Color(0xFF050508)

@Composable
fun ExpiryWarningDialog(onClick: () -> Unit) {
    // Reading the composition local means the dialog recomposes with new text whenever the
    // provided strings change.
    val s = LocalStrings.current
    // fillMaxSize stretches the backdrop over all the space its parent gives it, and the card is
    // centered inside.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(BG_TOP, BG_MID, BG_BOTTOM))),
        contentAlignment = Alignment.Center
    ) {
        // The card is fixed at 400dp wide, and its height follows its content. Background and
        // border come before padding, so both wrap the padded area. Both use the same shape, so
        // the border follows the rounded corners.
        Box(
            modifier = Modifier
                .width(400.dp)
                .wrapContentHeight()
                .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                .border(1.dp, Color.White.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                .padding(28.dp)
        ) {
            // spacedBy adds 14dp only between neighbouring children, not before the first or after
            // the last.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = s.subscriptionExpiring,
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Text(
                    text = s.subscriptionExpiresTodayMessage,
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 22.sp
                )
                // With the two 14dp gaps around it, this spacer puts 14 + 4 + 14 = 32dp between
                // the message and the button.
                Spacer(modifier = Modifier.height(4.dp))
                // The fraction is taken from the column's width: 400dp minus 2 × 28dp of padding
                // is 344dp, so the button is about 137.6dp wide.
                Button(
                    onClick = onClick,
                    modifier = Modifier.fillMaxWidth(0.4f).height(40.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = AppColors.accent)
                ) {
                    Text(text = s.ok, color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
