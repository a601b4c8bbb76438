/*
 * Draws three rounded squares in a row. Their opacity pulses under one infinite transition, and
 * each square starts later than the one before it.
 */
package com.zaldetra.iptv.windows.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.zaldetra.iptv.windows.ui.theme.AppColors

/** Three accent squares pulsing one after another. */
@Composable
fun ThreeSquaresLoadingIndicator(squareSize: Int = 12) {
    val transition = rememberInfiniteTransition(label = "three_squares")
    // The gap is half the square size in integer dp: 12 gives 6.dp, and an odd 13 also gives 6.dp.
    Row(horizontalArrangement = Arrangement.spacedBy((squareSize / 2).dp)) {
        // Each square fades from 0.25 to 1 over 450 ms and back, delayed by i × 150 ms, so the
        // starts fall at 0, 150 and 300 ms.
        repeat(3) { i ->
            val alpha by transition.animateFloat(
                initialValue = 0.25f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(450, delayMillis = i * 150, easing = LinearEasing), RepeatMode.Reverse),
                label = "square_$i"
            )
            // Alpha comes before background in the chain, so it fades the accent fill itself.
            Box(Modifier.size(squareSize.dp).alpha(alpha).background(AppColors.accent, RoundedCornerShape(2.dp)))
        }
    }
}
