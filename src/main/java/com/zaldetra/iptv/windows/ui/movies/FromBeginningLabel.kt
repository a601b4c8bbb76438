/*
 * Builds the start-over label shown inside a row.
 */
package com.zaldetra.iptv.windows.ui.movies

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.zaldetra.iptv.windows.ui.strings.AppStrings

/**
 * Uses a fixed string in white at 85% opacity, dimmer than the resume label.
 */
internal fun fromBeginningLabel(
    strings: AppStrings,
): @Composable RowScope.() -> Unit = {
    Text(
        text = strings.fromBeginning,
        color = Color.White.copy(alpha = 0.85f),
    )
}
