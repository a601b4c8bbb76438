/*
 * Builds the app's main shell: a side navigation bar over the chosen content screen, plus four
 * full-window modes that take over the whole composition. These are fullscreen live TV, the media
 * player, the subscription expiry warning and the parental PIN dialog. The state they share is
 * held in remembered values here. `navDestination` picks the screen, and `playRequest` switches to
 * the player. `pinRequest` holds a playback that is waiting for the PIN, and `liveTvFullscreen`
 * switches to the fullscreen live view. Each mode is checked in a fixed order and returns early,
 * so fullscreen live TV beats the player, the player beats the expiry dialog, and the normal
 * layout draws only when none of them is active. Background loops keep the subscription state and
 * catalog content fresh. Progress saves and list refreshes run whenever playback stops or moves
 * on.
 */
package com.zaldetra.iptv.windows.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldetra.iptv.windows.update.UpdateManager
import com.zaldetra.iptv.windows.data.repository.CredentialsManager
import com.zaldetra.iptv.windows.data.repository.FavoritesRepository
import com.zaldetra.iptv.windows.data.repository.LiveRepository
import com.zaldetra.iptv.windows.data.repository.MoviesRepository
import com.zaldetra.iptv.windows.data.repository.ProfileManager
import com.zaldetra.iptv.windows.data.repository.SeriesRepository
import com.zaldetra.iptv.windows.data.repository.WatchProgressRepository
import com.zaldetra.iptv.windows.network.ServerManager
import com.zaldetra.iptv.windows.network.WatchEventManager
import com.zaldetra.iptv.windows.network.XtreamApiService
import com.zaldetra.iptv.windows.player.VlcjVideoView
import com.zaldetra.iptv.windows.player.VlcjPlayerManager
import com.zaldetra.iptv.windows.ui.components.ExpiryWarningDialog
import com.zaldetra.iptv.windows.ui.components.NavDestination
import com.zaldetra.iptv.windows.ui.components.ParentalUnlockState
import com.zaldetra.iptv.windows.ui.components.PinEntryDialog
import com.zaldetra.iptv.windows.ui.components.SideNavBar
import com.zaldetra.iptv.windows.ui.components.ThreeSquaresLoadingIndicator
import com.zaldetra.iptv.windows.ui.home.HomeScreen
import com.zaldetra.iptv.windows.ui.home.HomeViewModel
import com.zaldetra.iptv.windows.ui.livetv.FullscreenBurtiera
import com.zaldetra.iptv.windows.ui.livetv.LiveTvScreen
import com.zaldetra.iptv.windows.ui.livetv.LiveTvViewModel
import com.zaldetra.iptv.windows.ui.movies.MoviesScreen
import com.zaldetra.iptv.windows.ui.movies.MoviesViewModel
import com.zaldetra.iptv.windows.ui.player.PlayerScreen
import com.zaldetra.iptv.windows.ui.radio.RadioScreen
import com.zaldetra.iptv.windows.ui.radio.RadioViewModel
import com.zaldetra.iptv.windows.ui.series.SeriesScreen
import com.zaldetra.iptv.windows.ui.series.SeriesViewModel
import com.zaldetra.iptv.windows.ui.settings.SettingsScreen
import com.zaldetra.iptv.windows.ui.theme.AppColors
import com.zaldetra.iptv.windows.ui.tvarchive.TvArchiveScreen
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun MainScreen(
    liveTvViewModel: LiveTvViewModel,
    moviesViewModel: MoviesViewModel,
    seriesViewModel: SeriesViewModel,
    playerManager: VlcjPlayerManager,
    credentialsManager: CredentialsManager,
    profileManager: ProfileManager,
    liveRepository: LiveRepository,
    moviesRepository: MoviesRepository,
    seriesRepository: SeriesRepository,
    favoritesRepository: FavoritesRepository,
    watchProgressRepository: WatchProgressRepository,
    watchEventManager: WatchEventManager,
    xtreamApiService: XtreamApiService,
    serverManager: ServerManager,
    updateManager: UpdateManager,
    syncRefreshKey: Int = 0,
    onLogout: () -> Unit
) {
    // All navigation and playback state lives in these remembered values, so it survives
    // recomposition but is lost when MainScreen leaves composition.
    var navDestination    by remember { mutableStateOf(NavDestination.HOME) }
    // A non-null value replaces the whole UI with PlayerScreen, and setting it back to null
    // returns to the screen chosen by `navDestination`.
    var playRequest       by remember { mutableStateOf<PlayRequest?>(null) }
    // Holds an adult movie's playback while the PIN dialog is open; it moves to `playRequest` only
    // after a correct PIN.
    var pinRequest        by remember { mutableStateOf<PlayRequest?>(null) }
    var liveTvFullscreen  by remember { mutableStateOf(false) }
    // A one-slot array holds the time of the last channel switch, so updating it never triggers
    // recomposition. Because it is remembered outside the fullscreen branch, the throttle keeps
    // working across entering and leaving fullscreen.
    val lastSwitchRef    = remember { longArrayOf(0L) }

    DisposableEffect(Unit) {
        // The shared player is stopped, not released, when MainScreen itself leaves composition
        // (logout or a profile switch), not when switching destinations.
        PlayerDisposeEffect(playerManager)
    }
    // These view models are created here rather than passed in, so they live exactly as long as
    // MainScreen. They are cancelled in the logout handler below.
    val homeViewModel = remember { HomeViewModel(moviesRepository, seriesRepository, liveRepository, watchProgressRepository) }
    val radioViewModel = remember { RadioViewModel(liveRepository) }

    // The MutableState object itself is kept, not just its value, so the top-level
    // `refreshSubscription` function can write the server's answer straight into it.
    val subscriptionStateHolder = remember { mutableStateOf(computeSubscriptionState(credentialsManager)) }
    var subscriptionState by subscriptionStateHolder
    var expiryDismissed by remember { mutableStateOf(false) }
    // Recomputes the local expiry countdown once a minute, so the expiry dialog can appear while
    // the app stays open. This loop reads only the stored session and does not ask the server.
    LaunchedEffect(Unit) {
        while (true) {
            kotlinx.coroutines.delay(60_000)
            subscriptionState = computeSubscriptionState(credentialsManager)
        }
    }
    // Example: 7200 seconds remaining falls inside 0 until 86400, so the dialog shows unless
    // dismissed, while 90000 seconds does not. A null `secondsRemaining` never shows it.
    // `expiryDismissed` is never reset, so one dismissal lasts for MainScreen's lifetime.
    val expiryDialogVisible = remember(subscriptionState.secondsRemaining, expiryDismissed) {
        val s = subscriptionState.secondsRemaining ?: return@remember false
        s in 0..<86400 && !expiryDismissed
    }

    // Background content refresh every 5 hours
    LaunchedEffect(Unit) {
        // The first refresh runs five hours after MainScreen appears, not at start. Each pass
        // reloads live, movie and series content with `forceRefresh`, then updates the
        // subscription, radio and home data in that order.
        while (true) {
            kotlinx.coroutines.delay(5L * 3600L * 1000L)
            liveTvViewModel.load(forceRefresh = true)
            moviesViewModel.load(forceRefresh = true)
            seriesViewModel.load(forceRefresh = true)
            refreshSubscription(credentialsManager, serverManager, xtreamApiService, subscriptionStateHolder)
            radioViewModel.reload()
            homeViewModel.reload()
        }
    }

    // Refresh subscription state and watch progress whenever syncRefreshKey changes
    LaunchedEffect(syncRefreshKey) {
        // The key starts at 0, so this body is skipped on first composition and runs only when the
        // caller bumps the key. It then re-reads the subscription and reloads the progress-based
        // lists without a full content reload.
        if (syncRefreshKey > 0) {
            subscriptionState = computeSubscriptionState(credentialsManager)
            moviesViewModel.refreshProgress()
            seriesViewModel.refreshProgress()
            homeViewModel.refreshResumeItems()
        }
    }

    // This scope is tied to MainScreen's composition, so a subscription refresh launched from it
    // is cancelled when MainScreen leaves.
    val scope = rememberCoroutineScope()
    // Asks the server for the account's current expiry and status, then recomputes the
    // subscription state in the background.
    val refreshSubscription: () -> Unit = remember(scope, credentialsManager, serverManager, xtreamApiService) {
        {
            scope.launch {
                refreshSubscription(credentialsManager, serverManager, xtreamApiService, subscriptionStateHolder)
            }
        }
    }
    // One server check of the subscription runs as soon as MainScreen first composes.
    LaunchedEffect(Unit) { refreshSubscription() }

    // Fullscreen counts only while the live destination is active, so a leftover `true` flag
    // cannot take over another screen.
    if (liveTvFullscreen && navDestination == NavDestination.LIVE) {
        val fsUiState by liveTvViewModel.uiState.collectAsState()
        val playingStreamId by liveTvViewModel.playingStreamId.collectAsState()
        val playerState by playerManager.state.collectAsState()
        val lastMouseActivityMs by playerManager.lastMouseActivityMs.collectAsState()
        // Up/down navigation moves through this filtered list, so it walks the channels the live
        // screen currently shows, not the whole catalog.
        val streams = liveTvViewModel.getFilteredStreams()

        // Coroutine scope for the overlay timer and channel switching.
        val fsScope = rememberCoroutineScope()

        // Visibility of both overlay layers; it is turned on by `resetOverlayTimer` and off again
        // after its delay.
        var showOverlay by remember { mutableStateOf(true) }
        // Nothing else holds the focus here, so the key handler below asks for it on entry.
        val fsFocus = remember { FocusRequester() }

        // The pending auto-hide job is kept in a one-slot array, so each reset can cancel the
        // previous timer and no two hide timers race.
        val overlayJobHolder = remember { arrayOfNulls<Job>(1) }

        // Show overlay when entering fullscreen (only once).
        LaunchedEffect(Unit) {
            // Focus is requested before the timer starts, so arrow keys work right after
            // fullscreen opens.
            fsFocus.requestFocus()
            fsScope.resetOverlayTimer(overlayJobHolder) { showOverlay = it }
        }

        // Re-show overlay on mouse activity.
        LaunchedEffect(lastMouseActivityMs) {
            // The first value is 0, so this skips the initial composition and reacts only to real
            // mouse movement reported by the player.
            if (lastMouseActivityMs > 0L) fsScope.resetOverlayTimer(overlayJobHolder) { showOverlay = it }
        }

        // Example: with five streams and the playing one at index 0, `hasPrev` is false and
        // `hasNext` is true. If the playing stream is not in the filtered list, `idx` is -1 and
        // both are false, so the controls go dim and keys do nothing.
        val idx = streams.indexOfFirst { it.streamId?.toString() == playingStreamId }
        val hasPrev = idx > 0
        val hasNext = idx >= 0 && idx < streams.size - 1
        // When the playing stream is not in the filtered list, the info bar falls back to the view
        // model's selected stream. It shows nothing only if both are missing.
        val displayCh = streams.firstOrNull { it.streamId?.toString() == playingStreamId } ?: fsUiState.selectedStream

        // Fullscreen live view: video, status overlays, channel info and controls.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .focusRequester(fsFocus)
                .focusable()
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Only key-down events get here. Arrow and page keys return true even when no
                    // neighbour exists, so the event is consumed and never reaches other handlers.
                    when (event.key) {
                        // Leaving fullscreen only flips the flag, so playback keeps running into
                        // the normal live screen.
                        Key.Escape, Key.Backspace -> { liveTvFullscreen = false; true }
                        // The overlay is shown before the switch, so pressing at the first channel
                        // still reveals the info bar without changing channel.
                        Key.DirectionUp, Key.PageUp -> {
                            fsScope.resetOverlayTimer(overlayJobHolder) { showOverlay = it }
                            // `streams[idx - 1]` is read only when `hasPrev` holds, which
                            // guarantees `idx` is at least 1.
                            if (hasPrev) switchChannel(lastSwitchRef, fsScope, liveTvViewModel, playerManager, streams[idx - 1], overlayJobHolder) { showOverlay = it }
                            true
                        }
                        // Mirrors the up case; `hasNext` guarantees `idx + 1` is a valid index.
                        Key.DirectionDown, Key.PageDown -> {
                            fsScope.resetOverlayTimer(overlayJobHolder) { showOverlay = it }
                            // `switchChannel` also resets the overlay timer, so the countdown
                            // restarts from the moment of the switch.
                            if (hasNext) switchChannel(lastSwitchRef, fsScope, liveTvViewModel, playerManager, streams[idx + 1], overlayJobHolder) { showOverlay = it }
                            true
                        }
                        else -> false
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            // Video surface — fills entire area.
            VlcjVideoView(playerManager, Modifier.fillMaxSize())

            // The buffering and error layers sit above the video and below the overlays, because
            // the Box stacks children in declaration order.
            if (playerState is VlcjPlayerManager.PlayerState.Buffering) {
                Box(
                    modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)),
                    contentAlignment = Alignment.Center
                ) { ThreeSquaresLoadingIndicator() }
            }
            // The error layer has a darker scrim than the buffering one and shows an icon with a
            // fixed message in place of the spinner.
            if (playerState is VlcjPlayerManager.PlayerState.Error) {
                Box(
                    modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.75f)),
                    contentAlignment = Alignment.Center
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Default.ErrorOutline, null, modifier = Modifier.size(48.dp), tint = AppColors.error)
                        Text("Canal indisponibil", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            // ── Burtiera info — slides down from top.
            androidx.compose.animation.AnimatedVisibility(
                visible = showOverlay,
                modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth(),
                enter = androidx.compose.animation.slideInVertically(initialOffsetY = { -it }) +
                        androidx.compose.animation.fadeIn(),
                exit = androidx.compose.animation.slideOutVertically(targetOffsetY = { -it }) +
                       androidx.compose.animation.fadeOut()
            ) {
                // The info bar needs a channel; with none, the animated slot stays empty.
                displayCh?.let { ch ->
                    FullscreenBurtiera(channel = ch, epgEntries = fsUiState.epgEntries)
                }
            }

            // ── Overlay buttons — only prev (↑) / next (↓) / exit (←).
            androidx.compose.animation.AnimatedVisibility(
                visible = showOverlay,
                modifier = Modifier.align(Alignment.Center),
                enter = androidx.compose.animation.fadeIn(),
                exit = androidx.compose.animation.fadeOut()
            ) {
                // The middle exit button is slightly larger than the prev/next buttons, and it
                // stays fully opaque because exiting is always possible.
                Box(modifier = Modifier.wrapContentSize().padding(horizontal = 0.dp, vertical = 20.dp), contentAlignment = Alignment.Center) {
                    Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
                        // ↑ Previous — circle background
                        Box(
                            modifier = Modifier
                                .size(52.dp)
                                .clip(CircleShape)
                                .background(Color.Black.copy(alpha = if (hasPrev) 0.65f else 0.3f))
                                .clickable(enabled = hasPrev) {
                                    // The click is disabled when `hasPrev` is false, so the index
                                    // here is always valid.
                                    switchChannel(lastSwitchRef, fsScope, liveTvViewModel, playerManager, streams[idx - 1], overlayJobHolder) { showOverlay = it }
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            // The arrow icon fades to 30% alpha along with its background, showing
                            // that there is no previous channel.
                            Icon(Icons.Default.KeyboardArrowUp, null, modifier = Modifier.size(30.dp), tint = Color.White.copy(alpha = if (hasPrev) 1f else 0.3f))
                        }
                        // ← Exit — circle background
                        Box(
                            modifier = Modifier
                                .size(56.dp)
                                .clip(CircleShape)
                                .background(Color.Black.copy(alpha = 0.65f))
                                .clickable { liveTvFullscreen = false },
                            contentAlignment = Alignment.Center
                        ) {
                            // Clicking exit does the same as Escape or Backspace: it clears the
                            // flag and leaves the player running.
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, null, modifier = Modifier.size(26.dp), tint = Color.White)
                        }
                        // ↓ Next — circle background
                        Box(
                            modifier = Modifier
                                .size(52.dp)
                                .clip(CircleShape)
                                .background(Color.Black.copy(alpha = if (hasNext) 0.65f else 0.3f))
                                .clickable(enabled = hasNext) {
                                    // The click is disabled when `hasNext` is false, which keeps
                                    // `idx + 1` inside the list.
                                    switchChannel(lastSwitchRef, fsScope, liveTvViewModel, playerManager, streams[idx + 1], overlayJobHolder) { showOverlay = it }
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            // The arrow dims the same way as the previous button when there is no
                            // next channel.
                            Icon(Icons.Default.KeyboardArrowDown, null, modifier = Modifier.size(30.dp), tint = Color.White.copy(alpha = if (hasNext) 1f else 0.3f))
                        }
                    }
                }
            }
        }
        // Returning here keeps the nav bar, the content screens and the PIN dialog out of
        // composition while fullscreen is active.
        return
    }

    // A local copy is taken so the callbacks below keep this request even after `playRequest`
    // changes.
    val request = playRequest
    if (request != null) {
        // Save watch progress for non-live content with a stream id.
        val onProgress = if (!request.isLive && request.streamId != null) {
            { pos: Long, dur: Long ->
                watchProgressRepository.save(request.streamId, request.mediaType, pos, dur)
                // An episode's progress is also saved under its series id with type "series", so
                // the series itself can resume at the same position.
                if (request.mediaType == "episode" && !request.seriesId.isNullOrBlank())
                    watchProgressRepository.save(request.seriesId, "series", pos, dur)
            }
        } else null

        // Live playback gets no progress callback and no next-episode action. Its media type is
        // forced to "live", and a missing stream id is passed as an empty string.
        PlayerScreen(
            playerManager = playerManager,
            title         = request.title,
            streamUrl     = request.url,
            isLive        = request.isLive,
            onProgress    = onProgress,
            watchEventManager = watchEventManager,
            mediaType     = if (request.isLive) "live" else request.mediaType,
            mediaId       = request.streamId ?: "",
            startPositionMs = request.startPositionMs,
            nextEpisodeUrl = request.nextEpisodeUrl,
            nextEpisodeTitle = request.nextEpisodeTitle,
            onNextEpisode = if (!request.isLive && request.nextEpisodeUrl != null) {
                {
                    // Position and duration are read from the player before the request is
                    // swapped, so progress is saved for the episode that was playing.
                    val pos = playerManager.positionMs.value
                    val dur = playerManager.durationMs.value
                    // Zero positions or durations are not saved, so an episode that never started
                    // does not overwrite stored progress.
                    if (request.streamId != null && pos > 0 && dur > 0) {
                        watchProgressRepository.save(request.streamId, request.mediaType, pos, dur)
                        if (request.mediaType == "episode" && !request.seriesId.isNullOrBlank())
                            watchProgressRepository.save(request.seriesId, "series", pos, dur)
                    }
                    // The next episode's own successor is looked up now, so "next episode" can
                    // keep chaining through the series.
                    val nextEpId = request.nextEpisodeId
                    // With no next episode id, `nextEpInfo` is null and the new request has no
                    // successor, which ends the chain.
                    val nextEpInfo = nextEpId?.let { seriesViewModel.findNextEpisodeInfo(it) }
                    // Replacing `playRequest` recomposes PlayerScreen with the new URL. It starts
                    // at 0 and keeps the same series id.
                    playRequest = PlayRequest(
                        url        = request.nextEpisodeUrl,
                        title      = request.nextEpisodeTitle ?: "Episod următor",
                        isLive     = false,
                        streamId   = nextEpId,
                        mediaType  = "episode",
                        startPositionMs = 0L,
                        seriesId   = request.seriesId,
                        nextEpisodeId = nextEpInfo?.first,
                        nextEpisodeTitle = nextEpInfo?.second,
                        nextEpisodeUrl = nextEpInfo?.third
                    )
                    // Refreshing the lists after the save keeps the movie, series and home resume
                    // rows in line with the progress just stored.
                    moviesViewModel.refreshProgress()
                    seriesViewModel.refreshProgress()
                    homeViewModel.refreshResumeItems()
                }
            } else null,
            onStop        = {
                val req = playRequest
                if (req != null && !req.isLive && req.streamId != null) {
                    // `onStop` reads `playRequest` at call time, not the captured request, so
                    // after a next-episode switch it saves progress for the episode that is
                    // playing then.
                    val pos = playerManager.positionMs.value
                    val dur = playerManager.durationMs.value
                    // As with next-episode, a zero position or duration skips the save.
                    if (pos > 0 && dur > 0) {
                        // The series-level save follows the same rule as in `onProgress`.
                        watchProgressRepository.save(req.streamId, req.mediaType, pos, dur)
                        if (req.mediaType == "episode" && !req.seriesId.isNullOrBlank())
                            watchProgressRepository.save(req.seriesId, "series", pos, dur)
                    }
                }
                playerManager.stop()
                playRequest = null
                moviesViewModel.refreshProgress()
                seriesViewModel.refreshProgress()
                homeViewModel.refreshResumeItems()
            }
        )
        // Returning here skips the expiry dialog and the normal layout while the player is shown.
        return
    }

    // While visible, the expiry dialog replaces the whole shell, including the nav bar. Clicking
    // it hides it for the rest of this MainScreen's life.
    if (expiryDialogVisible) {
        ExpiryWarningDialog(onClick = { expiryDismissed = true })
        return
    }

    // The nav bar is added after the content Box, so it draws above the content on the left edge.
    Box(
        modifier = Modifier.fillMaxSize().background(AppColors.bgBase),
        contentAlignment = Alignment.TopStart
    ) {
        // The content is inset by 180dp on the start side, so it begins to the right of the nav
        // bar.
        Box(modifier = Modifier.fillMaxSize().padding(start = 180.dp), contentAlignment = Alignment.TopStart) {
            when (navDestination) {
                // The live screen shares the fullscreen flag, so it can switch this whole
                // composable into the fullscreen branch above.
                NavDestination.LIVE     -> LiveTvScreen(
                    viewModel            = liveTvViewModel,
                    playerManager        = playerManager,
                    fullscreen           = liveTvFullscreen,
                    onFullscreenChange   = { liveTvFullscreen = it },
                    credentialsManager   = credentialsManager
                )
                // Movies and series each keep their own detail state in their view model across
                // destination changes.
                NavDestination.MOVIES -> {
                    // This runs each time the movies destination enters composition. The reset is
                    // skipped when a movie is already selected, such as one opened from the home
                    // screen.
                    LaunchedEffect(Unit) {
                        if (moviesViewModel.uiState.value.selectedMovie == null)
                            moviesViewModel.resetToRecent()
                    }
                    // The callback receives the URL and a start position from the movies screen.
                    // The title and id come from the view model's selected movie at click time.
                    MoviesScreen(moviesViewModel) { url, startPos ->
                        val mov      = moviesViewModel.uiState.value.selectedMovie
                        // The title falls back to a fixed default when no movie is selected.
                        val title    = mov?.name ?: "Film"
                        // When `mov` is null, `streamId` is null, and the player then saves no
                        // progress for this playback.
                        val movieReq = PlayRequest(
                            url             = url,
                            title           = title,
                            isLive          = false,
                            streamId        = mov?.streamId,
                            mediaType       = "movie",
                            startPositionMs = startPos,
                        )
                        // The PIN is required only when all three hold: the movie is flagged "1",
                        // a non-blank PIN exists, and the session is not already unlocked.
                        // Otherwise it plays straight away.
                        if (mov?.isAdult == "1" && credentialsManager.getPin().isNotBlank() && !ParentalUnlockState.isUnlocked())
                            // The request is held rather than played, and the PIN dialog at the
                            // end of this composable picks it up.
                            pinRequest = movieReq
                        else
                            playRequest = movieReq
                    }
                }
                // The series destination uses the same enter-time rule as movies, keyed on
                // `selectedSeries`.
                NavDestination.SERIES -> {
                    LaunchedEffect(Unit) {
                        // The check skips the reset when a series was already selected before
                        // arriving.
                        if (seriesViewModel.uiState.value.selectedSeries == null)
                            seriesViewModel.resetToRecent()
                    }
                    // Only the URL is passed back, so the episode and series are read from the
                    // view model's current selection.
                    SeriesScreen(seriesViewModel) { url ->
                        val ep  = seriesViewModel.uiState.value.selectedEpisode
                        val ser = seriesViewModel.uiState.value.selectedSeries
                        val epId  = ep?.id ?: ""
                        val serId = ser?.seriesId ?: ""
                        // Example: with an episode id, its saved "episode" position is used. With
                        // only a series id "42", the "series" position for "42" is used. With
                        // neither, playback starts at 0.
                        val startPos = when {
                            epId.isNotBlank()  -> watchProgressRepository.get(epId,  "episode")?.positionMs ?: 0L
                            serId.isNotBlank() -> watchProgressRepository.get(serId, "series")?.positionMs  ?: 0L
                            else               -> 0L
                        }
                        // Next-episode data is looked up only for a real episode, so series-level
                        // playback offers no next-episode action.
                        val nextEpInfo = if (epId.isNotBlank()) seriesViewModel.findNextEpisodeInfo(epId) else null
                        // Example: with episode id "" and series id "42", `streamId` is "42" and
                        // `mediaType` is "series". With both blank, `streamId` is null and no
                        // progress is saved.
                        playRequest = PlayRequest(
                            url             = url,
                            title           = "${ser?.name ?: "Serial"} — ${ep?.title ?: "Episod"}",
                            isLive          = false,
                            streamId        = epId.ifBlank { serId }.takeIf { it.isNotBlank() },
                            mediaType       = if (epId.isNotBlank()) "episode" else "series",
                            startPositionMs = startPos,
                            seriesId        = serId.takeIf { it.isNotBlank() },
                            nextEpisodeId   = nextEpInfo?.first,
                            nextEpisodeTitle = nextEpInfo?.second,
                            nextEpisodeUrl  = nextEpInfo?.third
                        )
                    }
                }
                // Home passes the live subscription state to its screen and turns its callbacks
                // into navigation or playback.
                NavDestination.HOME   -> HomeScreen(
                    viewModel = homeViewModel,
                    subscriptionState = subscriptionState,
                    onPlayMovie = { movie ->
                        val streamId = movie.streamId ?: return@HomeScreen
                        val url = moviesRepository.buildStreamUrl(streamId, movie.containerExtension ?: "mp4")
                        val savedPos = if (streamId.isNotBlank()) watchProgressRepository.get(streamId, "movie")?.positionMs ?: 0L else 0L
                        playRequest = PlayRequest(
                            url             = url,
                            title           = movie.name ?: "Film",
                            isLive          = false,
                            streamId        = streamId.takeIf { it.isNotBlank() },
                            mediaType       = "movie",
                            startPositionMs = savedPos
                        )
                    },
                    onOpenMovie = { movie ->
                        moviesViewModel.selectMovie(movie)
                        navDestination = NavDestination.MOVIES
                    },
                    onOpenSeries = { series ->
                        seriesViewModel.selectSeries(series)
                        navDestination = NavDestination.SERIES
                    },
                    onPlayLive = { stream ->
                        liveTvViewModel.selectCategory(stream.categoryId ?: "")
                        liveTvViewModel.selectStream(stream)
                        navDestination = NavDestination.LIVE
                    },
                    onSeeAllLive = { navDestination = NavDestination.LIVE },
                    onSeeAllMovies = { navDestination = NavDestination.MOVIES },
                    onSeeAllSeries = { navDestination = NavDestination.SERIES }
                )
                // Radio shares the same player manager as live TV and the main player.
                NavDestination.RADIO  -> RadioScreen(viewModel = radioViewModel, playerManager = playerManager)
                // Archive playback sets only the URL, title and a false live flag, leaving the
                // other request fields at their defaults.
                NavDestination.TV_ARCHIVE -> TvArchiveScreen(
                    liveRepo  = liveRepository,
                    creds     = credentialsManager,
                    onPlayUrl = { url, title -> playRequest = PlayRequest(url, title, false) }
                )
                // Logout clears the session, then cancels every view model's work before handing
                // control to the caller's `onLogout`.
                NavDestination.SETTINGS -> SettingsScreen(
                    credentialsManager = credentialsManager,
                    profileManager     = profileManager,
                    favoritesRepository = favoritesRepository,
                    watchProgressRepository = watchProgressRepository,
                    moviesRepository = moviesRepository,
                    seriesRepository = seriesRepository,
                    liveRepository = liveRepository,
                    updateManager = updateManager,
                    onLogout = {
                        credentialsManager.clearSession()
                        radioViewModel.cancel()
                        homeViewModel.cancel()
                        liveTvViewModel.cancel()
                        moviesViewModel.cancel()
                        seriesViewModel.cancel()
                        onLogout()
                    }
                )
            }
        }

        // In `onSelect`, the movies and series resets run before the destination changes, on every
        // selection of those items.
        SideNavBar(
            destination = navDestination,
            onSelect   = {
                when (it) {
                    // Picking Movies from the nav bar always calls `resetToRecent`, unlike the
                    // enter effect, which checks the selection first.
                    NavDestination.MOVIES -> moviesViewModel.resetToRecent()
                    NavDestination.SERIES -> seriesViewModel.resetToRecent()
                    else -> {}
                }
                if ((navDestination == NavDestination.LIVE || navDestination == NavDestination.RADIO) && it != navDestination) {
                    liveTvFullscreen = false
                    // The stop and the fullscreen reset happen before `navDestination` changes, so
                    // the next screen starts with no leftover stream.
                    playerManager.stop()
                }
                navDestination = it
            },
            modifier   = Modifier.align(Alignment.CenterStart)
        )
    }

    // PIN dialog for adult content — shown above everything else
    if (pinRequest != null) {
        // The dialog is composed after the main Box, so it sits above the shell. It is never shown
        // while the player, fullscreen or the expiry dialog is active, because those return
        // earlier. A correct PIN unlocks the parental state for later adult movies and moves the
        // held request into `playRequest`. Dismissing it just drops the request.
        PinEntryDialog(
            correctPin = credentialsManager.getPin(),
            onSuccess  = {
                ParentalUnlockState.unlock()
                playRequest = pinRequest
                pinRequest = null
            },
            onDismiss  = { pinRequest = null }
        )
    }
}

/**
 * Turns the session's expiry, stored as Unix seconds in a string, into a countdown. A missing or
 * non-numeric expiry gives a default `SubscriptionState()`.
 */
fun computeSubscriptionState(credentialsManager: CredentialsManager): SubscriptionState {
    val exp = credentialsManager.getSession()?.expDate
        ?: return SubscriptionState()
    val expSeconds = exp.toLongOrNull() ?: return SubscriptionState()
    // Seconds are compared with seconds: milliseconds are divided by 1000 before subtracting.
    val now = System.currentTimeMillis() / 1000
    val secondsLeft = expSeconds - now
    // An expiry in the past yields days -1, hours 0, zero seconds left and a false final flag.
    if (secondsLeft < 0) return SubscriptionState(exp, -1, 0, 0L, false)
    // Example: 90000 seconds left gives 1 day and null hours, while 7200 seconds gives 0 days and
    // 2 hours. Hours are filled in only in the final day.
    val days = (secondsLeft / 86400).toInt()
    val hours = if (days <= 0) (secondsLeft / 3600).toInt().coerceAtLeast(0) else null
    return SubscriptionState(exp, days, hours, secondsLeft)
}

// ─── Live TV helpers ──────────────────────────────────────────────────────────

private fun switchChannel(
    lastSwitchRef: LongArray,
    scope: kotlinx.coroutines.CoroutineScope,
    viewModel: LiveTvViewModel,
    playerManager: com.zaldetra.iptv.windows.player.VlcjPlayerManager,
    ch: com.zaldetra.iptv.windows.data.model.XtreamLiveStream,
    overlayJobHolder: Array<kotlinx.coroutines.Job?>,
    showOverlay: (Boolean) -> Unit
) {
    // Switches are throttled to one per 1200 ms. Example: a press 800 ms after the last switch
    // returns without doing anything.
    val now = System.currentTimeMillis()
    if (now - lastSwitchRef[0] < 1200) return
    // The timestamp is stored before the null check, so even a channel without a stream id uses up
    // the throttle window.
    lastSwitchRef[0] = now
    val streamId = ch.streamId ?: return
    val url = viewModel.getStreamUrl(streamId)
    // Selection and playing id are updated before playback starts, so the fullscreen index and
    // info bar move to the new channel right away.
    viewModel.selectStream(ch)
    viewModel.setPlayingStreamId(streamId.toString())
    // Playback is started as live (`vod = false`) on the shared player.
    playerManager.play(url, vod = false)
    scope.resetOverlayTimer(overlayJobHolder, showOverlay)
}

/**
 * Restarts the overlay countdown. It shows the overlay, cancels any pending hide and launches a
 * new job in the caller's scope to hide it.
 */
private fun kotlinx.coroutines.CoroutineScope.resetOverlayTimer(
    jobHolder: Array<kotlinx.coroutines.Job?>,
    show: (Boolean) -> Unit
) {
    show(true)
    // Cancelling the old job first stops an earlier countdown from hiding the overlay before its
    // new 3500 ms have passed.
    jobHolder[0]?.cancel()
    jobHolder[0] = launch {
        // With no further input, the overlay hides 3.5 seconds after the last reset.
        delay(3500)
        show(false)
    }
}
