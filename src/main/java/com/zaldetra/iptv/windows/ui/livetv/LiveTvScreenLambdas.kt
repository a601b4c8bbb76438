/*
 * Keeps two fixed composable lambdas as object-level values, so each use gets the same lambda
 * instance.
 */
package com.zaldetra.iptv.windows.ui.livetv

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zaldetra.iptv.windows.ui.theme.AppColors

/**
 * Internal, so only this module can use these lambdas.
 */
internal object LiveTvScreenLambdas {
    /**
     * Fills a RowScope slot with a fixed text label and nothing else.
     */
    val retryLabel: @Composable RowScope.() -> Unit = { Text("Reîncearcă") }

    /**
     * Needs an AnimatedVisibilityScope receiver, so it can only be used as the content of an
     * AnimatedVisibility.
     */
    val animatedIndicator: @Composable AnimatedVisibilityScope.() -> Unit = {
        Row {
            // Draws a 3 by 20 dp accent-colored bar with 2 dp rounded corners.
            Box(
                Modifier
                    .width(3.dp)
                    .height(20.dp)
                    .background(AppColors.accent, RoundedCornerShape(2.dp))
            )
            // Leaves a 10 dp gap after the bar, making the row 13 dp wide in total.
            Spacer(Modifier.width(10.dp))
        }
    }
}
