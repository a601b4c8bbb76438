/*
 * Hands the window's shared objects down two composition layers. AppNavHost packs its 23 arguments
 * into a CompositionContent and calls invoke() on it at once. AppContent does the same with
 * WindowContentBody, using other parameter names (shutdownFlag, playerManager, xtreamApi,
 * updateController) for the same slots. Neither function keeps state of its own. The holder
 * objects are built without remember, so each recomposition of either function constructs a fresh
 * one before invoking it. A new dependency has to be added to both functions and to the
 * constructors they call, at the same position.
 */
package com.zaldetra.iptv.windows

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.WindowState
import com.zaldetra.iptv.windows.data.repository.CredentialsManager
import com.zaldetra.iptv.windows.data.repository.FavoritesRepository
import com.zaldetra.iptv.windows.data.repository.LiveRepository
import com.zaldetra.iptv.windows.data.repository.MoviesRepository
import com.zaldetra.iptv.windows.data.repository.ProfileManager
import com.zaldetra.iptv.windows.data.repository.SeriesRepository
import com.zaldetra.iptv.windows.data.repository.WatchProgressRepository
import com.zaldetra.iptv.windows.network.ServerManager
import com.zaldetra.iptv.windows.network.SessionManager
import com.zaldetra.iptv.windows.network.WatchEventManager
import com.zaldetra.iptv.windows.network.XtreamApiService
import com.zaldetra.iptv.windows.player.VlcjPlayerManager
import com.zaldetra.iptv.windows.update.UpdateManager
import com.zaldetra.iptv.windows.update.UpdateState
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Builds the composition content (which provides the strings) and runs it. The 23 slots are
 * passed on by position, in the same order as CompositionContent and AppContent.
 */
@Composable
internal fun AppNavHost(
    isMouseNearTop: MutableState<Boolean>,
    windowScope: WindowScope,
    controlsVisibleState: MutableState<Boolean>,
    isClosingFlag: AtomicBoolean,
    applicationScope: ApplicationScope,
    vlcPlayerManager: VlcjPlayerManager,
    windowState: WindowState,
    fullscreenState: MutableState<Boolean>,
    credentialsManager: CredentialsManager,
    liveRepository: LiveRepository,
    moviesRepository: MoviesRepository,
    seriesRepository: SeriesRepository,
    serverManager: ServerManager,
    xtreamApiService: XtreamApiService,
    sessionManager: SessionManager,
    profileManager: ProfileManager,
    favoritesRepository: FavoritesRepository,
    watchProgressRepository: WatchProgressRepository,
    watchEventManager: WatchEventManager,
    updateManager: UpdateManager,
    screenState: MutableState<AppScreen>,
    syncMessageState: MutableState<String?>,
    updateState: State<UpdateState>,
) {
    // Arguments are positional, so their order is all that links each value to its slot. Three of
    // them share the type MutableState<Boolean> (isMouseNearTop, controlsVisibleState,
    // fullscreenState). Swapping two of those still compiles and silently wires the hover,
    // controls and fullscreen states to the wrong consumers.
    CompositionContent(isMouseNearTop, windowScope, controlsVisibleState, isClosingFlag, applicationScope, vlcPlayerManager, windowState, fullscreenState, credentialsManager, liveRepository, moviesRepository, seriesRepository, serverManager, xtreamApiService, sessionManager, profileManager, favoritesRepository, watchProgressRepository, watchEventManager, updateManager, screenState, syncMessageState, updateState).invoke()
}

/**
 * The window's content below the strings provider: the screens, title bars and update overlay.
 */
@Composable
internal fun AppContent(
    isMouseNearTop: MutableState<Boolean>,
    windowScope: WindowScope,
    controlsVisibleState: MutableState<Boolean>,
    shutdownFlag: AtomicBoolean,
    applicationScope: ApplicationScope,
    playerManager: VlcjPlayerManager,
    windowState: WindowState,
    fullscreenState: MutableState<Boolean>,
    credentialsManager: CredentialsManager,
    liveRepository: LiveRepository,
    moviesRepository: MoviesRepository,
    seriesRepository: SeriesRepository,
    serverManager: ServerManager,
    xtreamApi: XtreamApiService,
    sessionManager: SessionManager,
    profileManager: ProfileManager,
    favoritesRepository: FavoritesRepository,
    watchProgressRepository: WatchProgressRepository,
    watchEventManager: WatchEventManager,
    updateController: UpdateManager,
    screenState: MutableState<AppScreen>,
    syncMessageState: MutableState<String?>,
    updateState: State<UpdateState>,
) {
    // The renamed parameters still fill the same slots: shutdownFlag is the AtomicBoolean in
    // fourth place and updateController the UpdateManager in twentieth. The three
    // MutableState<Boolean> values need the same care with their order here.
    WindowContentBody(isMouseNearTop, windowScope, controlsVisibleState, shutdownFlag, applicationScope, playerManager, windowState, fullscreenState, credentialsManager, liveRepository, moviesRepository, seriesRepository, serverManager, xtreamApi, sessionManager, profileManager, favoritesRepository, watchProgressRepository, watchEventManager, updateController, screenState, syncMessageState, updateState).invoke()
}
