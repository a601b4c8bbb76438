/*
 * Shared composable slots for the player screen: two labels typed with a RowScope receiver, as
 * button content expects, and a white back-arrow icon. As object properties, each lambda is
 * created once and reused on every use.
 */
package com.zaldetra.iptv.windows.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal object PlayerScreenLambdas {
    val cancelLabel: @Composable (RowScope.() -> Unit) = {
        Text("Anulează", fontSize = 12.sp)
    }
    val retryLabel: @Composable (RowScope.() -> Unit) = {
        Text("Reîncearcă")
    }
    val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Înapoi", tint = Color.White)
    }
}
