package com.zaldetra.iptv.windows.ui.theme

import androidx.compose.ui.graphics.Color
import com.zaldetra.iptv.windows.config.ActiveFlavor

/**
 * App-wide colour palette.
 *
 * Accent, background, login and page gradient colours are read from
 * ActiveFlavor.colors on every access, so they follow the active flavor.
 * Text, chrome and most nav colours are fixed values.
 */
object AppColors {

    // ──────────────────────────────────────────────────────────────────────────
    // GRADIENT / ACCENT — all values come from ActiveFlavor.colors
    // ──────────────────────────────────────────────────────────────────────────

    /** Main accent. */
    val accent: Color get() = ActiveFlavor.colors.accent

    /** Mid-gradient accent. */
    val accentMid: Color get() = ActiveFlavor.colors.accentMid

    /** Lighter accent. */
    val accentLight: Color get() = ActiveFlavor.colors.accentLight

    /** Alternative accent tint. */
    val accentAlt: Color get() = ActiveFlavor.colors.accentAlt

    /** Page / base background. */
    val bgBase: Color get() = ActiveFlavor.colors.bgBase

    /** Card / surface background. */
    val bgSurface: Color get() = ActiveFlavor.colors.bgSurface

    /** Elevated content panels / sheets. */
    val bgElevated: Color get() = ActiveFlavor.colors.bgElevated

    /** Card backgrounds. */
    val bgCard: Color get() = ActiveFlavor.colors.bgCard

    /** Rich content card background. */
    val bgRich: Color get() = ActiveFlavor.colors.bgRich

    // ── Login screen gradient ──────────────────────────────────────────────────

    /** Login gradient start. */
    val loginStart: Color get() = ActiveFlavor.colors.loginStart

    /** Login gradient mid stop. */
    val loginCenter: Color get() = ActiveFlavor.colors.loginCenter

    /** Login gradient end. */
    val loginEnd: Color get() = ActiveFlavor.colors.loginEnd

    // ── Login button gradient ──────────────────────────────────────────────────

    /** Login button gradient start. */
    val btnStart: Color get() = ActiveFlavor.colors.btnStart

    /** Login button gradient mid stop. */
    val btnCenter: Color get() = ActiveFlavor.colors.btnCenter

    /** Login button gradient end. */
    val btnEnd: Color get() = ActiveFlavor.colors.btnEnd

    // ── Main content panel gradient ────────────────────────────────────────────

    /** Main panel gradient start. */
    val pageBgStart: Color get() = ActiveFlavor.colors.pageBgStart

    /** Main panel gradient mid stop. */
    val pageBgMid: Color get() = ActiveFlavor.colors.pageBgMid

    /** Main panel gradient end. */
    val pageBgEnd: Color get() = ActiveFlavor.colors.pageBgEnd

    // ──────────────────────────────────────────────────────────────────────────
    // TEXT — fixed values
    // ──────────────────────────────────────────────────────────────────────────

    val textPrimary   = Color(0xFFFFFFFF)
    /**
     * Text colours stay fixed while the backgrounds follow the flavor, so every flavor's
     * backgrounds must stay dark enough for this white and grey text.
     */
    val textSecondary = Color(0xFFB0B0B0)
    val textDisabled  = Color(0xFF606060)

    // ──────────────────────────────────────────────────────────────────────────
    // CHROME — fixed values
    // ──────────────────────────────────────────────────────────────────────────

    val divider = Color(0xFF2A2A2A)
    /**
     * error is the same for every flavor. The theme maps it to the Material error slot with white
     * text on top.
     */
    val error   = Color(0xFFCF6679)
    /**
     * success has no slot in the theme's colour scheme, so MaterialTheme.colorScheme does not
     * expose it.
     */
    val success = Color(0xFF4CAF50)

    // ──────────────────────────────────────────────────────────────────────────
    // NAV — navSelected follows accent; others are fixed values
    // ──────────────────────────────────────────────────────────────────────────

    val navSelected   get() = ActiveFlavor.colors.accent
    /**
     * navSelected is a getter over the flavor accent, so it always equals accent. navUnselected
     * and navBg ignore the flavor, so a flavor change recolours only the selected item.
     */
    val navUnselected = Color(0xFF808080)
    val navBg         = Color(0xFF0D0D0D)
}
