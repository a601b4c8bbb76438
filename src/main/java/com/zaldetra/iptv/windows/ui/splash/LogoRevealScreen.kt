/*
 * Shows a splash screen that fades in a logo, pulses it larger and back, plays a short audio clip,
 * and runs a caller-supplied loader in parallel. One LaunchedEffect drives everything: it steps
 * animationPhase, which the alpha and scale animations read, and it sets dataReady, which hides
 * the loading indicator. onRevealComplete is called once, after both the animation steps and the
 * loader have finished.
 */
package com.zaldetra.iptv.windows.ui.splash

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.unit.dp
import com.zaldetra.iptv.windows.config.ActiveFlavor
import com.zaldetra.iptv.windows.ui.components.ThreeSquaresLoadingIndicator
import javazoom.jl.player.Player
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

@Composable
fun LogoRevealScreen(
    onRevealComplete: () -> Unit,
    dataLoader: suspend () -> Unit,
) {
    // Only the animation coroutine writes this; in phase 3 alpha stays at 1 while scale returns to
    // 1.
    var animationPhase by remember { mutableStateOf(0) }
    var dataReady by remember { mutableStateOf(false) }

    // Durations are in milliseconds, and the phase delays reuse them so each delay ends with its
    // tween. The animation alone takes 750 + 2125 + 2125 = 5000 ms, so the screen lasts at least
    // that long even if the loader returns at once.
    val fadeInDuration = 750
    val pulseDuration = 2125

    // 0 = hidden, 1 = fade in, 2 = scale up to 1.08, 3 = scale back
    val alpha by animateFloatAsState(
        targetValue = if (animationPhase > 0) 1f else 0f,
        animationSpec = tween(fadeInDuration, easing = FastOutSlowInEasing),
        label = "reveal_alpha",
    )
    val scale by animateFloatAsState(
        targetValue = if (animationPhase == 2) 1.08f else 1f,
        animationSpec = tween(pulseDuration, easing = FastOutSlowInEasing),
        label = "reveal_scale",
    )

    // With Unit as the key the effect starts once; if the screen leaves composition first, the
    // coroutine is cancelled and onRevealComplete is not reached.
    LaunchedEffect(Unit) {
        // Wait two frames before starting
        withFrameNanos {}
        withFrameNanos {}

        // Audio plays on IO after a short delay; failures are ignored
        launch(Dispatchers.IO) {
            delay(400)
            runCatching {
                // The leading slash makes the path absolute from the classpath root; a null stream
                // means no clip is found, and nothing plays.
                val stream = object {}.javaClass.getResourceAsStream("/logo_reveal.mp3")
                if (stream != null) {
                    // play() blocks until the clip ends, which is why it runs on IO and not the
                    // animation coroutine. The stream is closed even when play() throws.
                    stream.use { Player(it).play() }
                }
            }
        }

        // Animation phases and data load run concurrently; the screen
        // stays until both are done.
        supervisorScope {
            val animation = async {
                animationPhase = 1
                delay(fadeInDuration.toLong())  // fade in
                animationPhase = 2
                delay(pulseDuration.toLong())   // scale up
                animationPhase = 3
                delay(pulseDuration.toLong())   // scale back
            }
            val data = async {
                // Any Exception from the loader is caught, so dataReady is still set and the
                // screen completes whether or not loading succeeded.
                try { dataLoader() } catch (e: Exception) { }
                dataReady = true
            }
            // Both are awaited, so the wait is the longer of the animation and the loader.
            animation.await()
            data.await()
        }

        onRevealComplete()
    }

    // Loaded once
    val revealBitmap = remember {
        // The image is required: if the class loader or the resource is missing, !! throws.
        // ClassLoader paths take no leading slash.
        val stream = Thread.currentThread().contextClassLoader!!
            .getResourceAsStream("logo_reveal.png")!!
        stream.use { loadImageBitmap(it) }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        // Alpha and scale apply to the whole column; scale changes only drawing, not layout size.
        Column(
            modifier = Modifier
                .alpha(alpha)
                .scale(scale),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                bitmap = revealBitmap,
                contentDescription = ActiveFlavor.appName,
                modifier = Modifier.width(260.dp),
                filterQuality = FilterQuality.High,
            )
        }

        // The indicator sits outside the animated column, so it is neither faded nor scaled, and
        // it disappears once the loader finishes.
        if (!dataReady) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 48.dp),
                contentAlignment = Alignment.Center,
            ) {
                ThreeSquaresLoadingIndicator()
            }
        }
    }
}
