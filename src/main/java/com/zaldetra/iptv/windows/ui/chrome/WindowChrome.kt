/*
 * Draws a custom window title bar in Compose as a 36 dp row whose layout is picked from the
 * os.name system property. On macOS, three coloured circles sit on the left and the app name is
 * centred. Elsewhere, the name sits on the left and three 46 dp buttons fill the right edge.
 * Callers supply the close, minimize and fullscreen callbacks and the current fullscreen state,
 * which only changes labels and icons. Each control keeps its own hover state in a remembered
 * interaction source.
 */
package com.zaldetra.iptv.windows.ui.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zaldetra.iptv.windows.config.ActiveFlavor

// ── Constants ────────────────────────────────────────────────────────────

val TITLE_BAR_HEIGHT = 36.dp

/** Opaque title bar background */
val TitleBarBgSolid = Color(0xFF0D0D1A)

/** Semi-transparent title bar background */
val TitleBarBgOverlay = Color(0xFF0D0D1A).copy(alpha = 0.93f)

/**
 * Read once when the top-level values are initialised. A missing property falls back to an empty
 * string, so the check is false and the non-mac layout is used. Matching is case-insensitive, e.g.
 * "Mac OS X" becomes "mac os x", which contains "mac".
 */
val IS_MACOS = System.getProperty("os.name", "").lowercase().contains("mac")

private val TitleTextColor = Color(0xFF8888AA)
internal val BtnIconColor = Color(0xFFBBBBBB)
private val BtnCloseHoverBg = Color(0xFFE81123)
/**
 * White at 9% alpha gives a faint grey hover for minimize and fullscreen; the close button uses
 * the red above instead.
 */
private val BtnHoverBg = Color(1f, 1f, 1f, 0.09f)

// ── Composable ───────────────────────────────────────────────────────────

/**
 * Title bar with the app name and window controls: traffic lights on macOS,
 * minimize / fullscreen / close buttons elsewhere.
 *
 * @param backgroundColor Background of the bar, e.g. [TitleBarBgSolid] or [TitleBarBgOverlay]
 */
@Composable
fun TitleBarContent(
    isInFullscreen: Boolean = false,
    onClose: () -> Unit,
    onMinimize: () -> Unit,
    onToggleFullscreen: () -> Unit,
    backgroundColor: Color = TitleBarBgSolid,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(TITLE_BAR_HEIGHT)
            .background(backgroundColor),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (IS_MACOS) {
            Spacer(Modifier.width(12.dp))
            // The lights run left to right as close, minimize, fullscreen, each wired straight to
            // the matching callback.
            TrafficLight(Color(0xFFFF5F57), "Close", onClick = onClose)
            Spacer(Modifier.width(8.dp))
            TrafficLight(Color(0xFFFFBD2E), "Minimize", onClick = onMinimize)
            Spacer(Modifier.width(8.dp))
            TrafficLight(
                Color(0xFF28C840),
                if (isInFullscreen) "Exit FS" else "Fullscreen",
                onClick = onToggleFullscreen
            )
            // This spacer and the one after the label share the leftover width equally, which
            // places the name between the lights and the trailing padding.
            Spacer(Modifier.weight(1f))

            AppNameLabel()

            Spacer(Modifier.weight(1f))
            // The left group takes 64 dp (12 dp padding, three 12 dp lights, two 8 dp gaps)
            // against 56 dp here, so the name's centre lands 4 dp right of the bar's centre.
            Spacer(Modifier.width(56.dp))
        } else {
            Spacer(Modifier.width(12.dp))
            AppNameLabel()
            // Takes all free width, pushing the three buttons flush against the right edge.
            Spacer(Modifier.weight(1f))

            // What appears on screen is the icon lambda; with isClose false, hovering shows the
            // grey overlay.
            WinCtrlBtn(
                "─",
                icon = { Text("─", color = BtnIconColor, fontSize = 11.sp) },
                onClick = onMinimize,
                isClose = false
            )
            // Both the vector and its content description follow isInFullscreen, so while
            // fullscreen the button shows the exit variant.
            WinCtrlBtn(
                text = if (isInFullscreen) "⊡" else "⛶",
                onClick = onToggleFullscreen,
                isClose = false,
                icon = {
                    Icon(
                        imageVector = if (isInFullscreen) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen,
                        contentDescription = if (isInFullscreen) "Exit Fullscreen" else "Fullscreen",
                        tint = BtnIconColor,
                        modifier = Modifier.size(14.dp)
                    )
                }
            )
            // Passing isClose as true is what switches this button's hover background to red.
            WinCtrlBtn(
                "✕",
                icon = { Text("✕", color = BtnIconColor, fontSize = 11.sp) },
                onClick = onClose,
                isClose = true
            )
        }
    }
}

// ── Shared helpers ────────────────────────────────────────────────────────

@Composable
private fun AppNameLabel() {
    Text(
        text = ActiveFlavor.appName,
        color = TitleTextColor,
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal
    )
}

/**
 * A 46 dp wide, full-height hit area painted from its hover state. One interaction source feeds
 * both hoverable and clickable, and indication is null, so the background colour is the only press
 * or hover feedback.
 */
@Composable
private fun WinCtrlBtn(
    text: String,
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    isClose: Boolean = false,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // The close case is tested first; otherwise a hovered close button would match the plain hover
    // branch and turn grey.
    val bg = when {
        isClose && isHovered -> BtnCloseHoverBg
        isHovered -> BtnHoverBg
        else -> Color.Transparent
    }
    Box(
        modifier = Modifier
            .width(46.dp)
            .height(TITLE_BAR_HEIGHT)
            .background(bg)
            .hoverable(interactionSource)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        icon()
    }
}

/**
 * A 12 dp circle clipped before its background is drawn, so the fill is round; hovering lowers
 * alpha to 0.65 instead of changing hue.
 */
@Composable
private fun TrafficLight(color: Color, label: String, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    Box(
        modifier = Modifier
            .size(12.dp)
            .clip(CircleShape)
            .background(color.copy(alpha = if (isHovered) 0.65f else 1f))
            .hoverable(interactionSource)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
    )
}
