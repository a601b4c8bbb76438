package com.zaldetra.iptv.windows.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.zaldetra.iptv.windows.ui.strings.LocalStrings

// Content of the cancel button in the confirmation dialog: dimmed white label.
internal val confirmCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(
                LocalStrings.current.confirmCancelButton,
                color = Color.White.copy(alpha = 0.6f)
            )
    }
