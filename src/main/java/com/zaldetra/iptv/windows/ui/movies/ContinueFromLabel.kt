/*
 * Builds the resume label shown inside a row.
 */
package com.zaldetra.iptv.windows.ui.movies

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.zaldetra.iptv.windows.ui.strings.AppStrings

/**
 * Minutes arrive as Long and are narrowed with toInt before formatting; text is solid white.
 */
internal fun continueFromLabel(
    strings: AppStrings,
    savedMinutes: Long,
): @Composable RowScope.() -> Unit = {
    Text(
        text = strings.continueFromMin(savedMinutes.toInt()),
        color = Color.White,
    )
}
