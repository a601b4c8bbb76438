/*
 * Debug Compose screen that compares the badge for the stored session with badges for fixed
 * states. It reads the session and its computed SubscriptionState from the CredentialsManager. It
 * prints the raw session fields and the derived day and hour counts, then shows the live
 * AccountExpiryBadge. Below that, BadgeRow draws a labelled badge for each of several fixed
 * SubscriptionState values, and a bottom button hands control back through onBack.
 */
package com.zaldetra.iptv.windows.ui.debug

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zaldetra.iptv.windows.data.repository.CredentialsManager
import com.zaldetra.iptv.windows.ui.components.AccountExpiryBadge
import com.zaldetra.iptv.windows.ui.main.SubscriptionState
import com.zaldetra.iptv.windows.ui.main.computeSubscriptionState
import com.zaldetra.iptv.windows.ui.theme.AppColors

/**
 * Debug screen: shows the expiry badge for the stored session next to
 * badges for a set of fixed subscription states.
 */
@Composable
fun BadgeTestScreen(
    credentialsManager: CredentialsManager,
    onBack:             () -> Unit
) {
    // Both values are read directly during composition, not remembered, so each recomposition
    // reads the CredentialsManager again and picks up any change to the stored session.
    val liveState = computeSubscriptionState(credentialsManager)
    // A null session is allowed; every field printed below falls back through the elvis operator,
    // so a missing session shows placeholder text instead of throwing.
    val session   = credentialsManager.getSession()

    Column(
        modifier            = Modifier
            .fillMaxSize()
            .background(Color(0xFF0D0D0F))
            .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "🧪 BADGE TEST",
            color      = Color.White,
            fontSize   = 22.sp,
            fontWeight = FontWeight.Bold
        )

        Column(
            modifier            = Modifier
                .fillMaxWidth()
                .background(Color(0xFF1A1A2E), RoundedCornerShape(12.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Date din prefs:", color = Color.White.copy(0.6f), fontSize = 13.sp)
            Text("username:  ${session?.username ?: "—"}",       color = Color.White, fontSize = 14.sp)
            Text("exp_date:  ${session?.expDate ?: "null/absent"}", color = Color.Yellow, fontSize = 14.sp)
            // A null daysRemaining is labelled VIP here, matching the first fixed row, so the live
            // badge can be checked against that row.
            Text("daysRemaining: ${liveState.daysRemaining ?: ("null (VIP)")}", color = Color.Cyan, fontSize = 14.sp)
            Text("hoursRemaining: ${liveState.hoursRemaining ?: "—"}",            color = Color.Cyan, fontSize = 14.sp)
        }

        // This badge uses the same liveState whose numbers are printed above, so what it shows can
        // be compared directly with those values.
        Text("Badge REAL (din prefs):", color = Color.White.copy(0.6f), fontSize = 13.sp)
        AccountExpiryBadge(state = liveState, modifier = Modifier)

        Spacer(Modifier.height(8.dp))
        Text("─── Variante hardcodate ───", color = Color.White.copy(0.4f), fontSize = 12.sp)

        // The fixed rows step daysRemaining down from null through 30, 8, 5, 3 and 1 to 0 and -1,
        // so each badge look can be seen without editing stored data.
        BadgeRow("VIP (null days)",            SubscriptionState(daysRemaining = null))
        BadgeRow("Activ — 30 zile",            SubscriptionState(daysRemaining = 30))
        BadgeRow("Activ — 8 zile",             SubscriptionState(daysRemaining = 8))
        BadgeRow("Portocaliu — 5 zile",        SubscriptionState(daysRemaining = 5))
        BadgeRow("Portocaliu — 3 zile",        SubscriptionState(daysRemaining = 3))
        BadgeRow("Roșu — 1 zi",               SubscriptionState(daysRemaining = 1))
        // This is the only row that sets hoursRemaining, pairing it with zero days to show the
        // badge for the last day.
        BadgeRow("Roșu — 0 zile / 5 ore",     SubscriptionState(daysRemaining = 0, hoursRemaining = 5))
        // A negative day count stands for an expired subscription.
        BadgeRow("EXPIRAT",                    SubscriptionState(daysRemaining = -1))

        // Inside the Column, weight(1f) takes the leftover height, which pushes the button to the
        // bottom edge.
        Spacer(Modifier.weight(1f))

        Button(
            onClick = onBack,
            colors  = ButtonDefaults.buttonColors(containerColor = AppColors.accentMid)
        ) {
            Text("CONTINUĂ LA APP →", fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun BadgeRow(label: String, state: SubscriptionState) {
    Row(
        modifier              = Modifier.fillMaxWidth(),
        verticalAlignment     = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) gives the label all the width the badge does not use, so the badge keeps its
        // natural size at the right edge.
        Text(label, color = Color.White.copy(0.7f), fontSize = 12.sp, modifier = Modifier.weight(1f))
        AccountExpiryBadge(state = state, modifier = Modifier)
    }
}
