package com.zaldetra.iptv.windows.config

import androidx.compose.ui.graphics.Color

/**
 * Data class holding per-flavor color palette.
 */
data class BrandColors(
    val accent: Color,
    val accentMid: Color,
    val accentLight: Color,
    val accentAlt: Color,
    val bgBase: Color,
    val bgSurface: Color,
    val bgElevated: Color,
    val bgCard: Color,
    val bgRich: Color,
    val loginStart: Color,
    val loginCenter: Color,
    val loginEnd: Color,
    val btnStart: Color,
    val btnCenter: Color,
    val btnEnd: Color,
    val pageBgStart: Color,
    val pageBgMid: Color,
    val pageBgEnd: Color
)
