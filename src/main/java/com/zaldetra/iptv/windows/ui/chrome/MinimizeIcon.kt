/*
 * Defines a composable lambda that draws the filled Material remove glyph, a dash, at 14 dp.
 */
package com.zaldetra.iptv.windows.ui.chrome

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * "Minimize" is the content description, and the size and BtnIconColor tint match CloseIcon.
 */
internal val MinimizeIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Remove,
        "Minimize",
        Modifier.size(14.dp),
        BtnIconColor
    )
}
