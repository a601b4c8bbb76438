/*
 * Shows radio stations as an adaptive grid of logo cards with a now-playing bar underneath, driven
 * by the view model's UI state and an audio player. RadioScreen holds three state values: the
 * selected station, the playing station and a playing flag. It passes their MutableState holders,
 * not their values, to each grid item and to playStation, so those writers and the screen share
 * one source of truth. Cards call onSelect when the pointer enters and onPlay when clicked. The
 * bar shows the playing station, or else the selected one, and its seven waveform bars animate
 * only while audio plays.
 */
package com.zaldetra.iptv.windows.ui.radio

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.zaldetra.iptv.windows.data.model.XtreamLiveStream
import com.zaldetra.iptv.windows.player.VlcjPlayerManager
import com.zaldetra.iptv.windows.ui.strings.LocalStrings
import com.zaldetra.iptv.windows.ui.theme.AppColors

import kotlinx.coroutines.delay
import kotlin.random.Random

@Composable
fun RadioScreen(
    viewModel: RadioViewModel,
    playerManager: VlcjPlayerManager,
) {
    // Each new uiState emission recomposes the whole screen, so the loading, empty and grid
    // branches below always reflect the latest state.
    val uiState by viewModel.uiState.collectAsState()
    // The holders are kept as well as the delegated values below, because playStation and the grid
    // items need the holders themselves in order to write back into this screen's state.
    val selectedState = remember { mutableStateOf<XtreamLiveStream?>(null) }
    val playingState = remember { mutableStateOf<XtreamLiveStream?>(null) }
    val isPlayingState = remember { mutableStateOf(false) }
    var selectedStation by selectedState
    // Read-only delegates here: this composable changes the playing pair only through playStation.
    val playingStation by playingState
    val isPlaying by isPlayingState

    // Auto-select first station
    LaunchedEffect(uiState.stations) {
        // The effect reruns whenever the stations list changes, but it only fills an empty
        // selection. A station the user already chose survives reloads of the list.
        if (uiState.stations.isNotEmpty() && selectedStation == null) {
            selectedStation = uiState.stations.first()
        }
    }

    // Stop radio when leaving this screen
    DisposableEffect(Unit) { PlayerDisposable(playerManager) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(AppColors.pageBgStart, AppColors.pageBgMid, AppColors.pageBgEnd),
                ),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Branch order matters. Loading is checked first, so an empty list fetched mid-load shows
        // the spinner rather than the empty message.
        when {
            uiState.isLoading -> {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = AppColors.accent,
                )
            }
            // This branch shows the error text only when there are no stations. An error that
            // arrives alongside a non-empty list is not shown on this screen.
            uiState.stations.isEmpty() -> {
                Column(modifier = Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        Icons.Default.Radio,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                        tint = Color(0xFF444466),
                    )
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = (uiState.error ?: LocalStrings.current.radioEmpty),
                        color = Color.White.copy(alpha = 0.5f),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 32.dp),
                    )
                }
            }
            else -> {
                // The grid's weight(1f) lets it take all height the bar leaves over, so the
                // fixed-height bar stays pinned at the bottom.
                Column(modifier = Modifier.fillMaxSize()) {
                    // Station grid
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(minSize = 120.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 16.dp, top = 36.dp, end = 16.dp, bottom = 8.dp),
                    ) {
                        // Captured once per composition of the grid content, so count, key and
                        // contentType all read the same list snapshot.
                        val stations = uiState.stations
                        // Keys come from streamId, falling back to name and then to an empty
                        // string. Stable keys let the grid keep each item's remembered state, such
                        // as a card's hover flag, when stations are reordered.
                        items(
                            count = stations.size,
                            key = StationKeyAt({ it.streamId ?: it.name ?: "" }, stations),
                            contentType = StationContentTypeAt(StationNullContentType, stations),
                        ) { index ->
                            StationItem(stations, viewModel, playerManager, selectedState, playingState, isPlayingState)(this, index)
                        }
                    }

                    // Now Playing bar (playing station, otherwise the selected one)
                    val currentStation = if (isPlaying && playingStation != null) playingStation else selectedStation
                    // currentStation is null only when nothing is playing and nothing is selected
                    // yet. In that case the bar is omitted.
                    if (currentStation != null) {
                        // True only when the bar is showing the playing station. For example, if
                        // station A plays and the fallback shows selected B, the streamIds differ
                        // and the button shows Play.
                        val isCurrentlyPlaying = isPlaying && playingStation?.streamId == currentStation.streamId
                        // onPlayPause first selects the shown station. After stopping it,
                        // playingStation becomes null and the bar falls back to selectedStation,
                        // which keeps the same station on screen with a Play icon.
                        RadioNowPlayingBar(
                            stream = currentStation,
                            isPlaying = isCurrentlyPlaying,
                            onPlayPause = {
                                selectedStation = currentStation
                                playStation(viewModel, playerManager, playingState, isPlayingState, currentStation)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                        )
                    }
                }
            }
        }
    }
}

// Toggles playback: stops the station if it is already playing, otherwise starts it
internal fun playStation(
    viewModel: RadioViewModel,
    playerManager: VlcjPlayerManager,
    playingState: MutableState<XtreamLiveStream?>,
    isPlayingState: MutableState<Boolean>,
    stream: XtreamLiveStream,
) {
    var playingStation by playingState
    var isPlaying by isPlayingState
    // A station without a streamId cannot build a URL, so the call returns with no state change.
    // Because of this, any station stored in playingState always has a non-null streamId.
    val streamId = stream.streamId ?: return
    val url = viewModel.buildStreamUrl(streamId)
    // A blank URL is treated the same way: nothing is stopped or started and the state is
    // unchanged.
    if (url.isBlank()) return
    // Pressing the station that is already playing stops it. Pressing a different station falls
    // through, starts the new URL and moves the playing state to it.
    if (playingStation?.streamId == stream.streamId && isPlaying) {
        playerManager.stop()
        isPlaying = false
        playingStation = null
        return
    }
    // The state is updated only after playAudioOnly returns. If the call throws, the playing pair
    // keeps its previous values.
    playerManager.playAudioOnly(url)
    playingStation = stream
    isPlaying = true
}

/**
 * The opt-in is needed for the onPointerEvent modifier used for hover tracking.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun RadioStationCard(
    station: XtreamLiveStream,
    isSelected: Boolean,
    isPlaying: Boolean,
    onSelect: () -> Unit,
    onPlay: () -> Unit,
) {
    // Hover state lives inside each card, so it is independent per card and is not visible to the
    // screen.
    var isHovered by remember { mutableStateOf(false) }
    val cardShape = RoundedCornerShape(12.dp)

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Playing takes priority for the border colour. Selection and hover share a
        // half-transparent white, and the width is 2dp whenever any of the three flags is set.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(cardShape)
                .background(Color.White, cardShape)
                .border(
                    width = if (isSelected || isPlaying || isHovered) 2.dp else 0.dp,
                    color = when {
                        isPlaying -> AppColors.accent
                        isSelected || isHovered -> Color.White.copy(alpha = 0.5f)
                        else -> Color.Transparent
                    },
                    shape = cardShape,
                )
                .onPointerEvent(PointerEventType.Enter) { isHovered = true; onSelect() }
                .onPointerEvent(PointerEventType.Exit) { isHovered = false }
                .clickable(onClick = onPlay),
            contentAlignment = Alignment.Center,
        ) {
            // A null or blank icon URL falls back to the generic radio icon.
            if (!station.streamIcon.isNullOrBlank()) {
                AsyncImage(
                    model = station.streamIcon,
                    contentDescription = station.name,
                    modifier = Modifier.fillMaxSize().padding(10.dp),
                    contentScale = ContentScale.Fit,
                    filterQuality = FilterQuality.High,
                )
            } else {
                Icon(
                    imageVector = Icons.Default.Radio,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    tint = AppColors.accentMid,
                )
            }

            // Selected overlay (only when not hovering and not playing)
            if (isSelected && !isHovered && !isPlaying) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(AppColors.accent.copy(alpha = 0.15f), cardShape),
                )
            }

            // Playing indicator
            if (isPlaying) {
                // The 60% accent layer with a speaker icon sits on top of the logo, so the playing
                // card is marked even when its logo is bright.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(AppColors.accent.copy(alpha = 0.6f), cardShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Default.VolumeUp,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = Color.White,
                    )
                }
            }
        }

        Spacer(Modifier.height(8.dp))

        // Text colour follows the same priority as the border: playing, then selected or hovered,
        // then dimmed. Hover lightens the name but does not make it bolder.
        Text(
            text = station.name ?: "Radio",
            color = when {
                isPlaying -> AppColors.accent
                isSelected || isHovered -> Color.White
                else -> Color.White.copy(alpha = 0.75f)
            },
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
            fontWeight = if (isSelected || isPlaying) FontWeight.Medium else FontWeight.Normal,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun RadioNowPlayingBar(
    stream: XtreamLiveStream,
    isPlaying: Boolean,
    onPlayPause: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val barShape = RoundedCornerShape(14.dp)
    // The modifier order clips first, then draws the border and background in the rounded shape,
    // and pads last so the content sits inside the border.
    Row(
        modifier = modifier
            .height(72.dp)
            .clip(barShape)
            .border(2.dp, AppColors.accent, barShape)
            .background(Color.Black.copy(alpha = 0.6f), barShape)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Logo card
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color.White),
            contentAlignment = Alignment.Center,
        ) {
            if (!stream.streamIcon.isNullOrBlank()) {
                AsyncImage(
                    model = stream.streamIcon,
                    contentDescription = stream.name,
                    modifier = Modifier.fillMaxSize().padding(6.dp),
                    contentScale = ContentScale.Fit,
                    filterQuality = FilterQuality.High,
                )
            } else {
                Icon(Icons.Default.Radio, contentDescription = null, modifier = Modifier.size(28.dp), tint = AppColors.accentMid)
            }
        }

        Spacer(Modifier.width(12.dp))

        // Station name
        Text(
            text = (stream.name ?: "Radio").uppercase(),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )

        // Together with the spacer after the waveform, this splits the leftover width equally,
        // centring the waveform between the name and the button.
        Spacer(Modifier.weight(1f))

        // Waveform bars
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // There are seven bars but only six colours. Bar 6 wraps to colour index 6 % 6 = 0, so
            // it repeats the first colour.
            repeat(7) { i ->
                RadioWaveformBar(index = i, isPlaying = isPlaying)
            }
        }

        Spacer(Modifier.weight(1f))

        // Play/stop gradient button
        val btnShape = CircleShape
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(btnShape)
                .background(
                    Brush.horizontalGradient(listOf(Color(0xFF1565C0), Color(0xFF8E24AA))),
                    btnShape,
                )
                .clickable { onPlayPause() },
            contentAlignment = Alignment.Center,
        ) {
            // While the shown station plays the button shows Close, and pressing it stops playback
            // through playStation's toggle.
            Icon(
                if (isPlaying) Icons.Default.Close else Icons.Default.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.White,
            )
        }
    }
}

@Composable
private fun RadioWaveformBar(index: Int, isPlaying: Boolean) {
    // Height is a fraction of 20dp. It starts at 0.4 (8dp) until the effect below sets it.
    var barHeight by remember { mutableStateOf(0.4f) }

    val colors = listOf(
        Color(0xFFFF5252), Color(0xFFFF9800), Color(0xFF4CAF50),
        AppColors.accent,
        Color(0xFF1565C0), Color(0xFF8E24AA),
    )

    // The effect restarts whenever isPlaying changes. The endless loop stops only when it is
    // cancelled, either by isPlaying turning false or by the bar leaving composition.
    LaunchedEffect(index, isPlaying) {
        if (isPlaying) {
            // The start is staggered by index. For example, bar 3 waits 3 × 80 = 240 ms, so the
            // bars do not move in unison.
            delay((index * 80).toLong())
            while (true) {
                // The fraction falls in 0.2 to 0.9, which gives heights from 4dp to 18dp. The next
                // change comes after 180 to 359 ms, because nextInt's upper bound is exclusive.
                barHeight = (Random.nextFloat() * 0.7f) + 0.2f
                delay(Random.nextInt(180, 360).toLong())
            }
        } else {
            // A stopped bar rests at the minimum fraction, 20 × 0.2 = 4dp, so all seven bars sit
            // flat.
            barHeight = 0.2f
        }
    }

    Box(
        modifier = Modifier
            .width(3.dp)
            .height((20f * barHeight).dp)
            .background(colors[index % colors.size], RoundedCornerShape(2.dp)),
    )
}
