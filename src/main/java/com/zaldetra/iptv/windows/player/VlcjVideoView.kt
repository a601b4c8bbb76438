package com.zaldetra.iptv.windows.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Renders the player's current video frame on a Compose [Canvas] inside a
 * black [Box]. Output is scaled to fit the available space while
 * preserving the stream's display aspect ratio, centered in the box.
 * Mouse movement over the view is reported to the player manager.
 */
@Composable
fun VlcjVideoView(
    manager: VlcjPlayerManager,
    modifier: Modifier = Modifier,
) {
    val currentFrame = manager.currentFrame.collectAsState()
    val videoAr = manager.videoDisplayAr.collectAsState()

    // Alignment is TopStart because the frame is centred by hand with explicit offsets below.
    Box(
        modifier = modifier
            .background(Color.Black)
            .pointerInput(Unit) {
                // Observe moves in the Initial pass so children still get them.
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass sees each event before the children do. The loop ends
                        // only when the pointerInput coroutine is cancelled.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        // Only moves count as activity. Presses, releases and scrolls are ignored.
                        if (event.type == PointerEventType.Move) {
                            manager.notifyMouseActivity()
                        }
                    }
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        val bmp = currentFrame.value
        if (bmp != null) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val imgW = bmp.width.toFloat()
                val imgH = bmp.height.toFloat()
                val containerW = size.width
                val containerH = size.height

                // Display aspect ratio from the player; falls back to the
                // frame buffer's dimensions when none is known yet.
                val videoAr = videoAr.value ?: (imgW / imgH)
                // A wider video fills the width, with bars top and bottom. In a 1000×1000 box a
                // 16:9 video draws 1000×562.5 at offsetY 218.75, which rounds to 219.
                val (drawW, drawH) = if (videoAr >= containerW / containerH) {
                    containerW to containerW / videoAr
                } else {
                    // A taller video fills the height, with bars left and right.
                    containerH * videoAr to containerH
                }
                val offsetX = (containerW - drawW) / 2f
                val offsetY = (containerH - drawH) / 2f
                drawImage(
                    image = bmp,
                    dstOffset = IntOffset(offsetX.roundToInt(), offsetY.roundToInt()),
                    dstSize = IntSize(drawW.roundToInt().coerceAtLeast(1), drawH.roundToInt().coerceAtLeast(1))
                )
            }
        }
    }
}
