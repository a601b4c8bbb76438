/*
 * Shows a full-screen video player over a VlcjPlayerManager and drives playback, the resume seek,
 * periodic progress reports, a next-episode offer and the automatic close from effects keyed
 * mostly on the stream url. The composable collects the manager's state, position and duration
 * flows. Every overlay (buffering, error, the bars, the center buttons, the next-episode prompt)
 * is drawn from those values plus local flags. Buttons and sliders call back into the manager
 * (play, pause, resume, seekTo, setVolume, toggleMute) rather than changing playback state here.
 * The local flags are reset when streamUrl changes, so the same screen can move from one episode
 * to the next.
 */
package com.zaldetra.iptv.windows.ui.player

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.VolumeDown
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zaldetra.iptv.windows.network.WatchEventManager
import com.zaldetra.iptv.windows.player.VlcjVideoView
import com.zaldetra.iptv.windows.player.VlcjPlayerManager
import com.zaldetra.iptv.windows.ui.components.ThreeSquaresLoadingIndicator
import com.zaldetra.iptv.windows.ui.theme.AppColors

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * Ecran player full-screen pentru Windows.
 * Suprapunere controale cu auto-hide dupa 5s inactivitate.
 * Controale: Back, play/pause, scrubber (VOD), volum, mute, LIVE indicator.
 * Raportare progress la fiecare 10s (VOD).
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun PlayerScreen(
    playerManager: VlcjPlayerManager,
    title: String,
    streamUrl: String,
    isLive: Boolean = false,
    onProgress: ((positionMs: Long, durationMs: Long) -> Unit)? = null,
    watchEventManager: WatchEventManager? = null,
    mediaType: String? = if (isLive) "live" else null,
    mediaId: String? = "",
    startPositionMs: Long = 0,   // resume: pozitia de la care porneste playback-ul (0 = de la inceput)
    nextEpisodeUrl: String? = null,
    nextEpisodeTitle: String? = null,
    onNextEpisode: (() -> Unit)? = null,
    onStop: () -> Unit
) {
    // Starts true, so the controls are visible when the screen opens and the auto-hide effect
    // below begins counting at once. Pointer Move and Press on the root Box set it back to true.
    var showControls by remember { mutableStateOf(true) }

    // These delegates recompose the screen on each emission. The polling loops below read
    // playerManager.positionMs.value and durationMs.value directly, getting the latest value on
    // each tick.
    val playerState by playerManager.state.collectAsState()
    val positionMs  by playerManager.positionMs.collectAsState()
    val durationMs  by playerManager.durationMs.collectAsState()

    // Kept separate from controlsAlpha so that in the Error state the center buttons fade out
    // while the top and bottom bars still follow showControls, leaving the middle to the retry
    // panel.
    val centerControlsAlpha by animateFloatAsState(
        targetValue   = if (showControls && playerState !is VlcjPlayerManager.PlayerState.Error) 1f else 0f,
        animationSpec = tween(durationMillis = 300),
        label = "center_controls_alpha"
    )
    // Both alphas animate over 300 ms. The bars are composed only while their alpha is above 0, so
    // during a fade-out they stay on screen and clickable until the animation reaches 0.
    val controlsAlpha by animateFloatAsState(
        targetValue   = if (showControls) 1f else 0f,
        animationSpec = tween(durationMillis = 300),
        label = "controls_alpha"
    )

    // Volume uses a 0..200 scale that matches the slider mapping below, so 100 puts the thumb at
    // the midpoint and a slider value of 0.3 sets 60. It reaches the manager only through
    // setVolume in the slider's onValueChange.
    var volume  by remember { mutableStateOf(100) }
    // Flipped together with playerManager.toggleMute(). The mute icon reads this local flag, not
    // any state from the manager.
    var isMuted by remember { mutableStateOf(false) }

    // momentul pornirii stream-ului curent, pentru durata vizionata
    val startTime = remember(streamUrl) { System.currentTimeMillis() }

    // Raised by the per-second poller and cleared by Cancel, by the Next button or when the
    // countdown ends.
    var showNextEpisodeOverlay by remember { mutableStateOf(false) }
    // Counts whole seconds from 10 down to 0 while the prompt is shown, and is displayed on the
    // Next button.
    var nextCountdown by remember { mutableStateOf(10) }
    // Once set, the poller stops offering the prompt. Only the start effect resets it, when a new
    // streamUrl arrives.
    var didCancelNextOverlay by remember { mutableStateOf(false) }
    // Guards the one-time resume seek for the current url. The start effect resets it.
    var startSeekDone by remember { mutableStateOf(false) }

    // Auto-hide controale
    LaunchedEffect(showControls) {
        // The effect restarts only when the flag actually changes. Setting true while it is
        // already true is no change, so the 5 s wait runs from when the controls became visible.
        // Once the flag turns false, the restarted effect does nothing.
        if (showControls) { delay(5000); showControls = false }
    }
    // Pornire player
    LaunchedEffect(streamUrl) {
        // Overlay and resume state are reset for each new url, so the next episode can offer its own
        // follow-up and seek to its own start position.
        showNextEpisodeOverlay = false
        didCancelNextOverlay = false
        nextCountdown = 10
        startSeekDone = false
        // A blank url starts nothing, but the flags above are still reset. The second argument is
        // the same !isLive that the Retry button passes.
        if (streamUrl.isNotBlank()) playerManager.play(streamUrl, !isLive)
    }
    // Resume: seek la startPositionMs dupa ce durata e cunoscuta
    LaunchedEffect(durationMs) {
        // The resume seek runs at most once per url. The flag is set before seekTo, so later duration
        // updates never seek back to startPositionMs. If durationMs changes during the 300 ms
        // wait, the effect restarts and the wait begins again.
        if (!isLive && startPositionMs > 0 && !startSeekDone && durationMs > 0) {
            delay(300)
            startSeekDone = true
            playerManager.seekTo(startPositionMs)
        }
    }
    // Raportare progress periodica (VOD)
    LaunchedEffect(streamUrl) {
        // Keyed on the url, so after the next episode starts its positions go to its own onProgress.
        // Positions are reported only when both position and duration are positive.
        if (!isLive && onProgress != null) {
            // Runs until the effect is cancelled by a new streamUrl or by leaving composition. For
            // example, while the position is still 0 during startup nothing is reported; at
            // position 45_000 and duration 2_700_000 the call is onProgress(45_000, 2_700_000).
            while (true) {
                delay(10_000)
                val pos = playerManager.positionMs.value
                val dur = playerManager.durationMs.value
                if (pos > 0 && dur > 0) onProgress(pos, dur)
            }
        }
    }

    // Afiseaza propunerea de episod urmator in ultimul minut
    LaunchedEffect(nextEpisodeUrl) {
        // Polls once per second rather than collecting the flows. After the first show or after a
        // cancel, the loop ends for good.
        if (nextEpisodeUrl == null || isLive) return@LaunchedEffect
        while (true) {
            delay(1000)
            if (showNextEpisodeOverlay || didCancelNextOverlay) break
            val pos = playerManager.positionMs.value
            val dur = playerManager.durationMs.value
            if (dur > 0 && pos > 0) {
                val remaining = dur - pos
                // The window is the last minute. Duration 1_500_000 with position 1_450_000 leaves
                // 50_000 ms, so the prompt appears. A remaining time of 0 or less, with the
                // position at or past the end, does not trigger it.
                if (remaining in 1..60_000) {
                    showNextEpisodeOverlay = true
                    break
                }
            }
        }
    }

    // Raportare watch event si progres la oprire, si la trecerea la episodul urmator.
    // Declared before the end-of-playback effect: effects are forgotten in reverse order, so that
    // effect is cancelled before this stop() and does not take the stop for the end.
    DisposableEffect(streamUrl) {
        // The DisposableEffectResult this call returns is the dispose handler. It runs when
        // streamUrl changes or the screen leaves composition. Because the key is only streamUrl,
        // the arguments are those captured when the url was first composed, and later changes to
        // title or mediaId for the same url are not passed.
        PlayerScreenDisposable(watchEventManager, mediaType, title, startTime, mediaId, isLive, onProgress, playerManager)
    }

    // Fara episod urmator: iesire automata la finalul redarii
    LaunchedEffect(streamUrl, nextEpisodeUrl) {
        // With a next episode, the screen does not close here; the countdown hands off to
        // onNextEpisode instead.
        if (isLive || nextEpisodeUrl != null) return@LaunchedEffect
        // Waiting for a positive duration first means a Stopped state seen before the media has
        // loaded does not close the screen. An error keeps the reload panel on screen instead.
        playerManager.durationMs.first(durationPositive)
        playerManager.state.first(isStoppedState)
        // Reached only after both waits complete. If streamUrl or nextEpisodeUrl changes first,
        // the coroutine is cancelled and onStop is not called from here.
        onStop()
    }

    // Numaratoare inversa pana la episodul urmator
    LaunchedEffect(showNextEpisodeOverlay) {
        // The effect restarts each time the flag flips. Cancel and the Next button both set it to
        // false, which cancels this coroutine mid-count, so onNextEpisode runs at most once per
        // showing. Left alone, ten 1 s ticks pass before the automatic hand-off.
        if (!showNextEpisodeOverlay) return@LaunchedEffect
        nextCountdown = 10
        while (nextCountdown > 0) {
            delay(1000)
            nextCountdown -= 1
        }
        // Clearing the flag before invoking hides the prompt while the next url loads. It also
        // restarts this effect, which then returns early.
        if (showNextEpisodeOverlay) {
            showNextEpisodeOverlay = false
            onNextEpisode?.invoke()
        }
    }

    // Pointer Move and Press anywhere over the player reveal the controls. Children are drawn in
    // declaration order, so the bars, center buttons and next-episode prompt lie above the video
    // and the buffering and error layers.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onPointerEvent(PointerEventType.Move)    { showControls = true }
            .onPointerEvent(PointerEventType.Press)   { showControls = true }
    ) {
        // ── Render video ──
        VlcjVideoView(
            manager                   = playerManager,
            modifier                  = Modifier.fillMaxSize()
        )

        // ── Indicator buffering ────────────────────────────────────────────────
        if (playerState is VlcjPlayerManager.PlayerState.Buffering) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Shown only in the Buffering state. It sits under the bars and center buttons,
                // which still draw on top of it.
                ThreeSquaresLoadingIndicator(squareSize = 14)
            }
        }

        // ── Eroare ─────────────────────────────────────────────────────────────
        if (playerState is VlcjPlayerManager.PlayerState.Error) {
            // Covers the video and the buffering layer. The center buttons fade out through
            // centerControlsAlpha, but the top and bottom bars can still appear above it.
            Box(
                modifier        = Modifier.fillMaxSize().background(Color(0xCC000000)),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Icon(Icons.Filled.ErrorOutline, null, Modifier.size(52.dp), AppColors.error)
                    // The cast is needed because playerState is a delegated property, which Kotlin
                    // does not smart-cast.
                    Text((playerState as VlcjPlayerManager.PlayerState.Error).message,
                        color = Color.White, fontSize = 13.sp)
                    // Retry calls play with the same url and flag as the start effect. It leaves
                    // the local flags untouched, so a resume seek that has already run is not
                    // repeated.
                    Button(
                        onClick = { playerManager.play(streamUrl, !isLive) },
                        colors  = ButtonDefaults.buttonColors(containerColor = AppColors.accent),
                        content = PlayerScreenLambdas.retryLabel
                    )
                }
            }
        }

        // ── Bara sus ───────────────────────────────────────────────────────────
        if (controlsAlpha > 0f) {
            // The graphicsLayer alpha fades the whole bar, including its translucent background.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .graphicsLayer { alpha = controlsAlpha }
                    .background(Color.Black.copy(alpha = 0.72f))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // onStop reads the position before it stops playback, so the resume point is kept.
                // The dispose also calls stop() when the screen goes away.
                IconButton(onClick = { onStop() }, content = PlayerScreenLambdas.backIcon)
                Spacer(Modifier.width(8.dp))
                // weight(1f) gives the title only the space left after the back button, badge and
                // time, so those stay visible for long titles. maxLines = 1 keeps the bar one line
                // high.
                Text(
                    text     = title,
                    color    = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    modifier = Modifier.weight(1f)
                )
                // LIVE badge
                if (isLive) {
                    Spacer(Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .background(Color.Red, RoundedCornerShape(4.dp))
                            .padding(horizontal = 8.dp, vertical = 3.dp)
                    ) {
                        Text("● LIVE", color = Color.White, fontSize = 10.sp,
                            fontWeight = FontWeight.Bold)
                    }
                }
                // Timp curs VOD
                if (!isLive && durationMs > 0) {
                    Spacer(Modifier.width(12.dp))
                    // Shown only once the duration is known. For example, 3_725_000 of 5_400_000
                    // ms reads "1:02:05 / 1:30:00".
                    Text("${formatMs(positionMs)} / ${formatMs(durationMs)}",
                        color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
                }
            }
        }

        // ── Controale centru ───────────────────────────────────────────────────
        if (centerControlsAlpha > 0f) {
            Row(
                modifier = Modifier
                    .align(Alignment.Center)
                    .graphicsLayer { alpha = centerControlsAlpha },
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment     = Alignment.CenterVertically
            ) {
                // Rewind 30s (doar VOD, nu live)
                if (!isLive) {
                    Box(
                        modifier = Modifier
                            .size(60.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.52f))
                            .clickable {
                                // Clamped at 0: at position 20_000 the raw target of -10_000
                                // becomes 0. positionMs is the value from the last composition.
                                val newPos = (positionMs - 30_000L).coerceAtLeast(0)
                                playerManager.seekTo(newPos)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("↺", color = Color.White, fontSize = 22.sp,
                                lineHeight = 24.sp)
                            Text("30s", color = Color.White, fontSize = 9.sp,
                                fontWeight = FontWeight.Medium)
                        }
                    }
                }

                // Play / Pause
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .clip(CircleShape)
                        .background(AppColors.accent)
                        .clickable {
                            // Any state other than Playing, including Buffering and Stopped, is
                            // treated as paused, so a click calls resume.
                            if (playerState is VlcjPlayerManager.PlayerState.Playing)
                                playerManager.pause() else playerManager.resume()
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // Uses the same Playing test as the click handler, so the icon shows the
                    // action a click will take.
                    Icon(
                        if (playerState is VlcjPlayerManager.PlayerState.Playing)
                            Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        null, Modifier.size(38.dp), Color.White
                    )
                }

                // Forward 30s (doar VOD, nu live)
                if (!isLive) {
                    Box(
                        modifier = Modifier
                            .size(60.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.52f))
                            .clickable {
                                val newPos = positionMs + 30_000L
                                // Clamped to the duration only when it is known. Position
                                // 1_190_000 with duration 1_200_000 seeks to 1_200_000; with a
                                // duration of 0 the raw sum is sent.
                                playerManager.seekTo(if (durationMs > 0) minOf(durationMs, newPos) else newPos)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("↻", color = Color.White, fontSize = 22.sp,
                                lineHeight = 24.sp)
                            Text("30s", color = Color.White, fontSize = 9.sp,
                                fontWeight = FontWeight.Medium)
                        }
                    }
                }
            }
        }

        // ── Bara jos ───────────────────────────────────────────────────────────
        if (controlsAlpha > 0f) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .graphicsLayer { alpha = controlsAlpha }
                    .background(Color.Black.copy(alpha = 0.72f))
                    .padding(start = 12.dp, end = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Scrubber VOD
                if (!isLive && durationMs > 0) {
                    // The value is coerced to 0..1 in case the position exceeds the duration. Each
                    // drag step seeks: fraction 0.25 of 2_400_000 ms seeks to 600_000.
                    Slider(
                        value         = (positionMs.toFloat() / durationMs).coerceIn(0f, 1f),
                        onValueChange = { fraction -> playerManager.seekTo((fraction * durationMs).toLong()) },
                        colors        = SliderDefaults.colors(
                            thumbColor       = AppColors.accent,
                            activeTrackColor = AppColors.accent
                        ),
                        modifier = Modifier.weight(1f)
                    )
                } else {
                    // Takes the scrubber's space, so the mute button and volume slider stay at the
                    // right edge when there is no scrubber, as for live streams.
                    Spacer(Modifier.weight(1f))
                }

                // Mute
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clickable { isMuted = !isMuted; playerManager.toggleMute() },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        when {
                            // Mute takes precedence over volume. Below 50, which is a quarter of
                            // the slider, the low-volume icon is shown.
                            isMuted      -> Icons.Filled.VolumeOff
                            volume < 50  -> Icons.Filled.VolumeDown
                            else         -> Icons.Filled.VolumeUp
                        },
                        null,
                        tint = Color.White,
                        modifier = Modifier.size(18.dp)
                    )
                }

                // Volum
                Slider(
                    value         = volume / 200f,   // volum 0..200 → 0..1 pe slider
                    onValueChange = { v -> volume = (v * 200).toInt(); playerManager.setVolume(volume) },
                    colors        = SliderDefaults.colors(
                        thumbColor       = Color.White,
                        activeTrackColor = Color.White
                    ),
                    modifier = Modifier.width(88.dp)
                )
            }
        }

        // Also requires nextEpisodeUrl, so a prompt raised earlier is not drawn if the url becomes
        // null.
        if (showNextEpisodeOverlay && nextEpisodeUrl != null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(end = 24.dp, bottom = 80.dp),
                contentAlignment = Alignment.BottomEnd
            ) {
                Column(
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // A null or blank title skips this line, and the buttons still show.
                    if (!nextEpisodeTitle.isNullOrBlank()) {
                        Text(
                            text     = nextEpisodeTitle,
                            color    = Color.White.copy(alpha = 0.85f),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1
                        )
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Clearing the flag cancels the countdown. didCancelNextOverlay keeps the
                        // poller from showing the prompt again until a new streamUrl resets it.
                        OutlinedButton(
                            onClick = {
                                showNextEpisodeOverlay = false
                                didCancelNextOverlay = true
                            },
                            shape = RoundedCornerShape(6.dp),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.55f)),
                            content = PlayerScreenLambdas.cancelLabel
                        )
                        // Clearing the flag first cancels the countdown coroutine, so the manual
                        // choice and the timer do not both call onNextEpisode.
                        Button(
                            onClick = {
                                showNextEpisodeOverlay = false
                                onNextEpisode?.invoke()
                            },
                            shape = RoundedCornerShape(6.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = AppColors.accent)
                        ) { Text("Episod următor ($nextCountdown)", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                    }
                }
            }
        }
    }
}

/**
 * Truncates to whole seconds and leaves out the hour field below one hour. 65_000 gives 01:05, and
 * 3_725_000 gives 1:02:05 (3725 s is 1 h, 2 min, 5 s). Minutes and seconds are zero-padded; hours
 * are not.
 */
private fun formatMs(ms: Long): String {
    val s = ms / 1000
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%02d:%02d".format(m, sec)
}
