/*
 * Builds the live TV page from three state flows: the view model's UI state and the id of the
 * playing stream, and the player's state. Clicking a channel selects it and starts playback
 * through play(), which gives the URL to the player and records the stream id. The view model
 * keeps that id as a string, so every comparison with it turns the numeric streamId into a string
 * first. A second click on the channel that is already running asks the caller to go fullscreen
 * instead of restarting it. GuideArea, GuideTvPanel and EpgProgramCard draw the programme guide,
 * and FullscreenBurtiera draws the overlay that the fullscreen view uses.
 */
package com.zaldetra.iptv.windows.ui.livetv

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.zaldetra.iptv.windows.data.model.XtreamEpgEntry
import com.zaldetra.iptv.windows.data.model.XtreamLiveCategory
import com.zaldetra.iptv.windows.data.model.XtreamLiveStream
import com.zaldetra.iptv.windows.data.repository.CredentialsManager
import com.zaldetra.iptv.windows.player.VlcjVideoView
import com.zaldetra.iptv.windows.player.VlcjPlayerManager
import com.zaldetra.iptv.windows.player.VlcjPlayerManager.PlayerState
import com.zaldetra.iptv.windows.ui.components.ThreeSquaresLoadingIndicator
import com.zaldetra.iptv.windows.ui.strings.LocalStrings
import com.zaldetra.iptv.windows.ui.theme.AppColors

/**
 * Live TV: categories, the searchable channel list and the preview with its guide. Fullscreen is
 * MainScreen's; leaving for it keeps the channel playing.
 */
@Composable
fun LiveTvScreen(
    viewModel: LiveTvViewModel,
    playerManager: VlcjPlayerManager,
    fullscreen: Boolean,
    onFullscreenChange: (Boolean) -> Unit,
    credentialsManager: CredentialsManager,
) {
    val uiState by viewModel.uiState.collectAsState()
    val playingStreamId by viewModel.playingStreamId.collectAsState()
    val playerState by playerManager.state.collectAsState()
    // Keyed on the whole uiState, so the filtered list is computed again after any state change,
    // such as a new search query, category or selection, and stays cached between other
    // recompositions.
    val streams = remember(uiState) { viewModel.getFilteredStreams() }
    // Held here and not in the view model, so the guide overlay's open or closed state lasts only
    // while this screen stays in composition, and GuideArea can toggle it directly.
    val showGuide = remember { mutableStateOf(false) }
    val strings = LocalStrings.current

    // Every playback start goes through this helper, from a click or from the launch effect, so
    // the player and the view model's playing id cannot drift apart.
    fun play(stream: XtreamLiveStream) {
        // A stream without an id has no URL to build, so nothing is played and the playing id is
        // left unchanged.
        val id = stream.streamId ?: return
        playerManager.play(viewModel.getStreamUrl(id), vod = false)
        // The id is stored as a string, which is why onChannelClick and the row highlighting
        // compare against toString() values.
        viewModel.setPlayingStreamId(id.toString())
    }
    // Playing or Buffering counts as active. For example, if channel 42 is buffering and
    // playingStreamId is "42", clicking 42 outside fullscreen opens fullscreen, while clicking 43
    // selects it and starts it.
    val onChannelClick: (XtreamLiveStream) -> Unit = { stream ->
        val active = playerState is PlayerState.Playing || playerState is PlayerState.Buffering
        if (active && stream.streamId != null && stream.streamId.toString() == playingStreamId && !fullscreen) {
            onFullscreenChange(true)
        } else {
            viewModel.selectStream(stream)
            play(stream)
        }
    }
    // A channel chosen elsewhere (Home) is already selected: it starts once the screen opens,
    // unless it is still playing (back from fullscreen).
    LaunchedEffect(Unit) {
        // Reads the flows' current values rather than the collected states, because the effect
        // runs once when the screen enters composition and needs the state at that moment.
        val selected = viewModel.uiState.value.selectedStream
        val state = playerManager.state.value
        if (selected != null && state !is PlayerState.Playing && state !is PlayerState.Buffering) play(selected)
    }

    Box(
        Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(AppColors.pageBgStart, AppColors.pageBgMid, AppColors.pageBgEnd))
        )
    ) {
        val error = uiState.error
        // The order of the branches matters: an error replaces everything, even while loading, and
        // the spinner appears only on a first load with no categories yet. A refresh over existing
        // categories keeps the three-column layout visible.
        when {
            error != null -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.ErrorOutline, null, Modifier.size(48.dp), tint = AppColors.error)
                Text(error, color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(16.dp))
                // The error is cleared first, so the next state shows the spinner or the list
                // rather than the old message. forceRefresh asks the view model for a fresh load.
                Button(
                    onClick = { viewModel.clearError(); viewModel.load(forceRefresh = true) },
                    colors = ButtonDefaults.buttonColors(containerColor = AppColors.accent),
                    content = LiveTvScreenLambdas.retryLabel,
                )
            }
            uiState.isLoading && uiState.categories.isEmpty() ->
                CircularProgressIndicator(Modifier.align(Alignment.Center), color = AppColors.accent)
            else -> Row(Modifier.fillMaxSize()) {
                val cats = uiState.categories
                LazyColumn(
                    Modifier.width(220.dp).fillMaxHeight().background(AppColors.bgSurface.copy(alpha = 0.6f)).padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Lazy list keys must be unique, so each categoryId must appear only once in
                    // cats. The cast assumes that every item is an XtreamLiveCategory.
                    items(
                        cats.size,
                        LiveTvCategorySidebarKey({ (it as XtreamLiveCategory).categoryId }, cats),
                        LiveTvCategorySidebarContentType(LiveTvCategorySidebarNullContentType, cats),
                    ) { LiveTvCategorySidebarItem(cats, uiState.selectedCategoryId, viewModel::selectCategory)(this, it) }
                }
                Column(Modifier.width(320.dp).fillMaxHeight().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = uiState.searchQuery,
                        onValueChange = viewModel::setSearchQuery,
                        placeholder = { Text(strings.searchHint) },
                        leadingIcon = { Icon(Icons.Default.Search, null) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                            focusedBorderColor = AppColors.accent, cursorColor = AppColors.accent,
                        ),
                    )
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The position prefix keeps keys distinct even when two entries share a
                        // streamId or have none. For example, stream 42 at position 3 gets the key
                        // "3-42", and a stream with a null id at position 5 gets "5-null".
                        items(
                            streams.size,
                            LiveTvChannelListKey({ i, s -> "$i-${(s as XtreamLiveStream).streamId}" }, streams),
                            LiveTvChannelListNullContentType(streams),
                        ) {
                            // Selection and playing state are passed as id strings, so a row can
                            // be highlighted as selected and marked as playing separately.
                            LiveTvChannelListItem(streams, uiState.selectedStream?.streamId?.toString(), playingStreamId, onChannelClick)(this, it)
                        }
                    }
                }
                Column(Modifier.weight(1f).fillMaxHeight().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Box(
                        Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp)).background(Color.Black),
                        contentAlignment = Alignment.Center,
                    ) {
                        VlcjVideoView(playerManager, Modifier.fillMaxSize())
                        // Overlays sit on top of the video surface. Buffering shows the loader,
                        // Error shows a fixed message, and in any other state the TV placeholder
                        // appears only when no channel is selected.
                        when (playerState) {
                            is PlayerState.Buffering -> ThreeSquaresLoadingIndicator()
                            is PlayerState.Error -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(Icons.Default.ErrorOutline, null, Modifier.size(40.dp), tint = AppColors.error)
                                Text("Canal indisponibil", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            }
                            else -> if (uiState.selectedStream == null)
                                Icon(Icons.Default.Tv, null, Modifier.size(64.dp), tint = Color.White.copy(alpha = 0.3f))
                        }
                    }
                    val selected = uiState.selectedStream
                    if (selected != null) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Box(Modifier.size(56.dp, 40.dp).clip(RoundedCornerShape(8.dp)).background(AppColors.bgCard)) {
                                AsyncImage(selected.streamIcon, null, Modifier.fillMaxSize().padding(4.dp), contentScale = ContentScale.Fit)
                            }
                            Text(
                                selected.name ?: "", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                            )
                            IconButton(onClick = { viewModel.toggleFavorite(selected) }) {
                                Icon(
                                    if (uiState.isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                                    strings.favorites, tint = if (uiState.isFavorite) AppColors.accent else Color.White,
                                )
                            }
                            // This only flips the shared flag. GuideArea watches the same
                            // MutableState and fades the full guide in or out.
                            IconButton(onClick = { showGuide.value = !showGuide.value }) {
                                Icon(Icons.AutoMirrored.Filled.List, "Ghid TV", tint = Color.White)
                            }
                            // Ignored until a stream has been started, so fullscreen never opens
                            // without playback.
                            IconButton(onClick = { if (playingStreamId != null) onFullscreenChange(true) }) {
                                Icon(Icons.Default.Fullscreen, null, tint = Color.White)
                            }
                        }
                        // Takes the space left under the header row, and the full guide overlay is
                        // drawn inside that area.
                        GuideArea(uiState.epgEntries, showGuide, Modifier.weight(1f).fillMaxWidth())
                    }
                }
            }
        }
    }
}

/** Under the preview: the programme airing now, covered by the full guide while it is open. */
@Composable
private fun GuideArea(epgEntries: List<XtreamEpgEntry>, showGuide: MutableState<Boolean>, modifier: Modifier) {
    Box(modifier) {
        // Falls back to the first entry when none is marked as airing. For an empty list nothing
        // is drawn under the overlay.
        val now = epgEntries.firstOrNull { it.isCurrentlyAiring } ?: epgEntries.firstOrNull()
        // The live flag comes from the entry itself, so a fallback entry that is not airing is
        // shown without the accent or the LIVE badge.
        if (now != null) EpgProgramCard(now, now.isCurrentlyAiring)
        // Drawn after the card inside the same Box, so when visible the guide covers the
        // current-programme card.
        AnimatedVisibility(showGuide.value, enter = fadeIn(), exit = fadeOut()) {
            LiveTvDetailsGuideContent(epgEntries, showGuide)(this)
        }
    }
}

/** A sidebar category; the selected one carries the accent bar. */
@Composable
fun LiveTvCategoryItem(label: String, isSelected: Boolean, onClick: () -> Unit) {
    // The background tint and the bold text both follow isSelected, so only the chosen category
    // stands out.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
            .background(if (isSelected) AppColors.accent.copy(alpha = 0.18f) else Color.Transparent)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The accent bar animates in and out with the selection instead of appearing at once.
        AnimatedVisibility(isSelected, content = LiveTvScreenLambdas.animatedIndicator)
        Text(
            label, color = if (isSelected) Color.White else AppColors.textSecondary, fontSize = 14.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A channel row: logo, name and, while it plays, a speaker mark. */
@Composable
fun LiveTvChannelItem(stream: XtreamLiveStream, isSelected: Boolean, isPlaying: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
            .background(if (isSelected) AppColors.accent.copy(alpha = 0.22f) else AppColors.bgCard.copy(alpha = 0.5f))
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The fixed logo box keeps every row the same height whether or not the icon loads.
        Box(Modifier.size(52.dp, 34.dp).clip(RoundedCornerShape(6.dp)).background(AppColors.bgElevated)) {
            AsyncImage(stream.streamIcon, null, Modifier.fillMaxSize().padding(3.dp), contentScale = ContentScale.Fit)
        }
        Text(
            stream.name ?: "", color = Color.White, fontSize = 14.sp, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
        )
        // The name takes the remaining width with weight(1f), so the speaker mark stays on the
        // right edge.
        if (isPlaying) Icon(Icons.AutoMirrored.Filled.VolumeUp, null, Modifier.size(18.dp), tint = AppColors.accent)
    }
}

/** The channel's guide: a close button and its programmes, the one airing now highlighted. */
@Composable
fun GuideTvPanel(epgEntries: List<XtreamEpgEntry>, onClose: () -> Unit, modifier: Modifier) {
    // Only an entry that is truly airing is highlighted here, with no fallback to the first entry
    // as in GuideArea.
    val liveEntry = epgEntries.firstOrNull { it.isCurrentlyAiring }
    Column(modifier.clip(RoundedCornerShape(12.dp)).background(AppColors.bgSurface).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Ghid TV", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onClose) { Icon(Icons.Default.Close, null, tint = Color.White) }
        }
        // The empty-list message appears above a LazyColumn that is still composed but has no
        // items.
        if (epgEntries.isEmpty()) {
            Text(LocalStrings.current.noContent, color = AppColors.textSecondary, fontSize = 13.sp)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The key joins the entry id and its start time, so one programme id repeated at
            // different times still gets distinct keys.
            items(
                epgEntries.size,
                GuideTvPanelKey({ e -> (e as XtreamEpgEntry).let { "${it.id}-${it.startTimestamp}" } }, epgEntries),
                GuideTvPanelContentType(GuideTvNullContentType, epgEntries),
            ) { GuideTvPanelItem(epgEntries, liveEntry)(this, it) }
        }
    }
}

/** One programme: its time range and title; the live one on the accent. */
@Composable
fun EpgProgramCard(entry: XtreamEpgEntry, isLive: Boolean) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
            .background(if (isLive) AppColors.accent.copy(alpha = 0.25f) else AppColors.bgCard.copy(alpha = 0.6f))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The fixed 96dp time column keeps titles lined up across rows, whatever the time text's
        // length.
        Text(entry.timeRange, color = if (isLive) Color.White else AppColors.textSecondary, fontSize = 12.sp, modifier = Modifier.width(96.dp))
        Text(
            entry.decodedTitle(), color = Color.White, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
            fontWeight = if (isLive) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.weight(1f),
        )
        // The badge is shown only for the live entry, beside a title that is also drawn in bold.
        if (isLive) {
            Text(
                "LIVE", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.background(AppColors.accent, RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
            )
        }
    }
}

/** Fullscreen live banner: the channel, the programme airing now and the next one. */
@Composable
fun FullscreenBurtiera(channel: XtreamLiveStream, epgEntries: List<XtreamEpgEntry>) {
    // The entry marked as airing, or null when there is none.
    val now = epgEntries.firstOrNull { it.isCurrentlyAiring }
    // Current time in Unix seconds, read at composition, for comparing with the entries'
    // startTimestamp strings.
    val nowSec = System.currentTimeMillis() / 1000
    // With an airing entry, the next one is simply the following list item, or null when it is
    // last. Without one, it is the first entry whose start lies after nowSec. A missing or
    // unparsable start counts as 0 and is never picked. For example, with nowSec 1000 and starts
    // "900" and "1200", "1200" is chosen.
    val next = if (now != null) epgEntries.getOrNull(epgEntries.indexOf(now) + 1)
    else epgEntries.firstOrNull { (it.startTimestamp?.toLongOrNull() ?: 0L) > nowSec }
    Row(
        Modifier.fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.85f), Color.Transparent)))
            .padding(horizontal = 28.dp, vertical = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Box(Modifier.size(72.dp, 52.dp).clip(RoundedCornerShape(8.dp)).background(AppColors.bgCard)) {
            AsyncImage(channel.streamIcon, null, Modifier.fillMaxSize().padding(6.dp), contentScale = ContentScale.Fit)
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(channel.name ?: "", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            // listOfNotNull drops a missing current or next programme, so the banner shows zero,
            // one or two lines. Only the current programme is drawn in white.
            listOfNotNull(now?.let { "Acum" to it }, next?.let { "Urmează" to it }).forEach { (label, entry) ->
                Text(
                    "$label  ${entry.timeRange}  ${entry.decodedTitle()}", maxLines = 1, overflow = TextOverflow.Ellipsis,
                    color = if (entry == now) Color.White else AppColors.textSecondary, fontSize = 14.sp,
                )
            }
        }
    }
}
