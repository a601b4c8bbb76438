/*
 * Draws a small rounded badge for account expiry, driven by a SubscriptionState and the current
 * localized strings. A null daysRemaining is shown as the VIP badge, and counts above seven draw
 * nothing. Otherwise the day count picks both a background color with its alpha and a message. On
 * day zero, hoursRemaining can refine the message. Counts of two or fewer also switch the text to
 * a larger, heavier style.
 */
package com.zaldetra.iptv.windows.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldetra.iptv.windows.ui.main.SubscriptionState
import com.zaldetra.iptv.windows.ui.strings.LocalStrings
import com.zaldetra.iptv.windows.ui.theme.AppColors

/**
 * These constants are fully opaque; the badge's translucency comes only from the alpha chosen
 * below and applied with copy(alpha).
 */
private val ColorGreen        = Color(0xFF2E7D32)
private val ColorRedStrong    = Color(0xFFD32F2F)
private val ColorOrangeStrong = Color(0xFFF57C00)
private val ColorOrange       = Color(0xFFFF9800)

/** VIP = currently active theme accent */
private val ColorVip: Color get() = AppColors.accentMid

/**
 * IPTV player top-right account expiry badge.
 *
 * Design:
 *   - Box + background(rounded 8dp) + no Row/Icon
 *   - Text color Color.White + Shadow(black 0.8f, Offset(2,2), blur 4), single line
 *   - Padding: horizontal 14dp, vertical 8dp
 *   - Color scheme:
 *       null(VIP)  → ColorVip   alpha 0.85
 *       >7           → ColorGreen alpha 0.8
 *       <0           → ColorRedStrong alpha 0.98
 *       0            → ColorRedStrong alpha 0.98
 *       1            → ColorRedStrong alpha 0.92
 *       2            → ColorOrangeStrong alpha 0.95
 *       3~4       → ColorOrangeStrong alpha 0.8
 *       5~6       → ColorOrange    alpha 0.75
 *       otherwise  → ColorOrange    alpha 0.65
 *   - Text size: urgent (isUrgent) 14f / normal 11f
 *   - fontWeight: urgent ExtraBold / normal Bold
 *
 * Displays only at 7 days or less (renders nothing if daysRemaining > 7).
 */
@Composable
fun AccountExpiryBadge(
    state: SubscriptionState,
    modifier: Modifier = Modifier,
) {
    val daysRemaining  = state.daysRemaining
    val hoursRemaining = state.hoursRemaining
    val strings        = LocalStrings.current

    // A null count passes this check and goes on to the VIP branch; for example, 10 days returns
    // here and nothing is composed.
    if (daysRemaining != null && daysRemaining > 7) return

    // The first matching branch wins, so the else branch is reached only for exactly 7 days; for
    // example, 4 gives ColorOrangeStrong at 0.8.
    val (bgColor, bgAlpha) = when {
        daysRemaining == null -> ColorVip to 0.85f
        daysRemaining > 7 -> ColorGreen to 0.8f
        daysRemaining < 0 -> ColorRedStrong to 0.98f
        daysRemaining == 0 -> ColorRedStrong to 0.98f
        daysRemaining == 1 -> ColorRedStrong to 0.92f
        daysRemaining == 2 -> ColorOrangeStrong to 0.95f
        daysRemaining in 3..4 -> ColorOrangeStrong to 0.8f
        daysRemaining in 5..6 -> ColorOrange to 0.75f
        else -> ColorOrange to 0.65f
    }

    val text = when {
        daysRemaining == null -> strings.badgeVip
        daysRemaining < 0 -> strings.badgeExpired
        // Hours are used only on day zero with a positive value: 0 days and 5 hours gives
        // badgeExpiresHours(5), while 0 or null hours falls through to badgeExpiresToday.
        daysRemaining == 0 && hoursRemaining != null && hoursRemaining > 0 ->
            if (hoursRemaining == 1) strings.badgeExpiresHour
            else strings.badgeExpiresHours(hoursRemaining)
        daysRemaining == 0 -> strings.badgeExpiresToday
        daysRemaining == 1 -> strings.badgeDayLeft
        else               -> strings.badgeDaysLeft(daysRemaining)
    }

    // VIP (null) is never urgent; 2 days gives 14sp ExtraBold, while 3 days gives 11sp Bold.
    val isUrgent = daysRemaining != null && (daysRemaining <= 2 || daysRemaining < 0)

    Box(
        modifier = modifier
            .background(bgColor.copy(alpha = bgAlpha), RoundedCornerShape(8.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // softWrap false with maxLines 1 keeps the badge a single line tall whatever the text
        // length.
        Text(
            text = text,
            softWrap = false,
            maxLines = 1,
            style = TextStyle(
                color = Color.White,
                fontSize   = if (isUrgent) 14.sp else 11.sp,
                fontWeight = if (isUrgent) FontWeight.ExtraBold else FontWeight.Bold,
                shadow = Shadow(
                    color = Color.Black.copy(alpha = 0.8f),
                    offset = Offset(2f, 2f),
                    blurRadius = 4f,
                ),
            ),
        )
    }
}
