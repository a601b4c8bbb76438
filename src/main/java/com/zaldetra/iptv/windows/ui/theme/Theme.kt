/*
 * Builds a Material 3 dark color scheme from AppColors and wraps all content in a full-window
 * Surface painted with the base background. The scheme is a composable getter, so flavor-driven
 * colors are read again each time AppTheme composes.
 */
package com.zaldetra.iptv.windows.ui.theme

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Computed on every read rather than stored; primary, secondary, background and surface entries
 * follow ActiveFlavor.colors, while the on-colors use white or fixed AppColors text values.
 */
private val DarkColorScheme: ColorScheme
    @Composable get() = darkColorScheme(
        primary              = AppColors.accent,
        onPrimary            = Color.White,
        primaryContainer     = AppColors.accentMid,
        secondary            = AppColors.accentMid,
        onSecondary          = Color.White,
        background           = AppColors.bgBase,
        onBackground         = AppColors.textPrimary,
        surface              = AppColors.bgSurface,
        onSurface            = AppColors.textPrimary,
        surfaceVariant       = AppColors.bgElevated,
        onSurfaceVariant     = AppColors.textSecondary,
        error                = AppColors.error,
        onError              = Color.White,
        outline              = AppColors.divider
    )

@Composable
fun AppTheme(
    content: @Composable () -> Unit
) {
    // Typography is the Material default; the Surface paints bgBase behind any screen that draws
    // no background of its own.
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = Typography(),
        content = {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = AppColors.bgBase,
                content = content
            )
        }
    )
}
