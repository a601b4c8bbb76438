/*
 * Defines a composable lambda that draws the filled Material close glyph at 14 dp.
 */
package com.zaldetra.iptv.windows.ui.chrome

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The "Close" argument is the icon's accessibility content description, and the tint comes from
 * BtnIconColor.
 */
internal val CloseIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Close,
        "Close",
        Modifier.size(14.dp),
        BtnIconColor
    )
}
