/*
 * Composes the window's whole content: a title bar plus a screen area that switches between login,
 * logo reveal, profile selection and the main screen according to screenState, with an update
 * overlay drawn on top. Navigation is driven by callbacks that write screenState through the
 * companion helpers: login leads to the reveal, the reveal leads to profile selection or back to
 * login, a chosen profile leads to main, and logout returns to login. All mutable state is passed
 * in by the caller, so writes made here reach every other holder of the same state objects.
 * controlsVisibleState decides whether the title bar sits in the column or slides in as an
 * overlay.
 */
package com.zaldetra.iptv.windows

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import com.zaldetra.iptv.windows.data.local.entity.ProfileEntity
import com.zaldetra.iptv.windows.network.ServerManager
import com.zaldetra.iptv.windows.network.SessionManager
import com.zaldetra.iptv.windows.network.WatchEventManager
import com.zaldetra.iptv.windows.network.XtreamApiService
import com.zaldetra.iptv.windows.player.VlcjPlayerManager
import com.zaldetra.iptv.windows.ui.livetv.LiveTvViewModel
import com.zaldetra.iptv.windows.ui.login.LoginScreen
import com.zaldetra.iptv.windows.ui.login.LoginViewModel
import com.zaldetra.iptv.windows.ui.main.MainScreen
import com.zaldetra.iptv.windows.ui.movies.MoviesViewModel
import com.zaldetra.iptv.windows.ui.profiles.ProfileSelectScreen
import com.zaldetra.iptv.windows.ui.series.SeriesViewModel
import com.zaldetra.iptv.windows.ui.splash.LogoRevealScreen
import com.zaldetra.iptv.windows.ui.update.UpdateOverlay
import com.zaldetra.iptv.windows.update.UpdateManager
import com.zaldetra.iptv.windows.update.UpdateState
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Implements a composable function type, so an instance can be handed over wherever a plain
 * composable content lambda is expected. It only keeps references; the view models are the only
 * objects it creates, and it creates them during composition.
 */
internal class WindowContentBody(
    private val isMouseNearTop: MutableState<Boolean>,
    private val windowScope: WindowScope,
    private val controlsVisibleState: MutableState<Boolean>,
    private val shutdownFlag: AtomicBoolean,
    private val applicationScope: ApplicationScope,
    private val playerManager: VlcjPlayerManager,
    private val windowState: WindowState,
    private val fullscreenState: MutableState<Boolean>,
    private val credentialsManager: CredentialsManager,
    private val liveRepository: LiveRepository,
    private val moviesRepository: MoviesRepository,
    private val seriesRepository: SeriesRepository,
    private val serverManager: ServerManager,
    private val xtreamApi: XtreamApiService,
    private val sessionManager: SessionManager,
    private val profileManager: ProfileManager,
    private val favoritesRepository: FavoritesRepository,
    private val watchProgressRepository: WatchProgressRepository,
    private val watchEventManager: WatchEventManager,
    private val updateController: UpdateManager,
    private val screenState: MutableState<AppScreen>,
    private val syncMessageState: MutableState<String?>,
    private val updateState: State<UpdateState>,
) : @Composable () -> Unit {

    @Composable
    override operator fun invoke() {
        // The outer Box stacks its children in order, so the AnimatedVisibility placed after the
        // Column is drawn over the screens.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Column(modifier = Modifier.fillMaxSize()) {
                // Outside fullscreen the title bar sits at the top of the layout as a drag area.
                if (!MainWindowContent.readFlag(controlsVisibleState)) {
                    windowScope.WindowDraggableArea(modifier = Modifier.fillMaxWidth()) {
                        // Receives the same shutdownFlag AtomicBoolean as the overlay title bar
                        // below, so both bars share one closing flag.
                        TitleBarComposable(
                            closingFlag = shutdownFlag,
                            applicationScope = applicationScope,
                            playerManager = playerManager,
                            windowState = windowState,
                            fullscreenState = fullscreenState,
                        )
                    }
                }
                // weight(1f) gives the screens all the height left after the in-column title bar,
                // and the full column when that bar is absent.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    when (MainWindowContent.readScreen(screenState)) {
                        AppScreen.LOGIN -> {
                            // Remembered only inside the LOGIN branch, so it is dropped when the
                            // screen changes, and a later return to login, such as after logout,
                            // builds a new view model.
                            val loginViewModel = remember { LoginViewModel(xtreamApi, credentialsManager, serverManager, sessionManager) }
                            LoginScreen(
                                viewModel = loginViewModel,
                                onLoginSuccess = {
                                    navigateToReveal(screenState)
                                },
                            )
                        }
                        AppScreen.REVEAL -> {
                            // IoDataLoad receives syncMessageState, and resolveStartScreen reads
                            // that same state when the reveal completes, so the next screen
                            // depends on what the load left there.
                            LogoRevealScreen(
                                onRevealComplete = {
                                    resolveStartScreen(credentialsManager, syncMessageState, screenState)
                                },
                                dataLoader = {
                                    IoDataLoad(
                                        liveRepository    = liveRepository,
                                        moviesRepository  = moviesRepository,
                                        seriesRepository  = seriesRepository,
                                        credentials       = credentialsManager,
                                        serverManager     = serverManager,
                                        xtreamService     = xtreamApi,
                                        sessionManager    = sessionManager,
                                        syncMessage       = syncMessageState,
                                    ).run()
                                },
                            )
                        }
                        // The selected profile is passed on, but the handler only switches to
                        // MAIN.
                        AppScreen.PROFILE -> {
                            ProfileSelectScreen(
                                manager = profileManager,
                                onProfileSelected = { profile ->
                                    onProfileSelected(screenState, profile)
                                },
                            )
                        }
                        AppScreen.MAIN -> {
                            // Keyed on Unit, so it starts once each time MAIN enters composition
                            // and is cancelled when another screen replaces it.
                            LaunchedEffect(Unit) {
                                PeriodicSyncStarter(sessionManager).start()
                            }

                            // Bumped by the cloud-pull collector and handed to MainScreen.
                            val syncRefreshKey = remember { mutableStateOf(0) }
                            // The collector runs only while MAIN is composed and is cancelled when
                            // the screen changes. Every cloud pull bumps the counter, and it
                            // restarts at 0 each time MAIN is entered again, because the
                            // remembered state is dropped with the branch.
                            LaunchedEffect(Unit) {
                                CloudPullCollector(sessionManager, syncRefreshKey).collectCloudPulls()
                            }

                            // Subscribes to the flow, so each new active profile recomposes this
                            // branch and changes the key below.
                            val activeProfile by profileManager.activeProfileFlow.collectAsState()

                            // Keyed on the active profile so the view models and MainScreen
                            // are rebuilt on a profile switch.
                            key(activeProfile) {
                                // These remember calls take no keys of their own, so without the
                                // surrounding key() the same view models would outlive a profile
                                // switch.
                                val liveTvViewModel = remember { LiveTvViewModel(liveRepository, favoritesRepository) }
                                val moviesViewModel = remember { MoviesViewModel(moviesRepository, favoritesRepository, watchProgressRepository) }
                                val seriesViewModel = remember { SeriesViewModel(seriesRepository, favoritesRepository, watchProgressRepository) }
                                // syncRefreshKey.value is read here, so each bump recomposes
                                // MainScreen with the new count. For example, after two cloud
                                // pulls on this visit it receives 2.
                                MainScreen(
                                    liveTvViewModel = liveTvViewModel,
                                    moviesViewModel = moviesViewModel,
                                    seriesViewModel = seriesViewModel,
                                    playerManager = playerManager,
                                    credentialsManager = credentialsManager,
                                    profileManager = profileManager,
                                    liveRepository = liveRepository,
                                    moviesRepository = moviesRepository,
                                    seriesRepository = seriesRepository,
                                    favoritesRepository = favoritesRepository,
                                    watchProgressRepository = watchProgressRepository,
                                    watchEventManager = watchEventManager,
                                    xtreamApiService = xtreamApi,
                                    serverManager = serverManager,
                                    updateManager = updateController,
                                    syncRefreshKey = syncRefreshKey.value,
                                    onLogout = {
                                        navigateToLogin(screenState)
                                    },
                                )
                            }
                        }
                    }

                    // Update overlay, drawn over the current screen while the update state carries info.
                    val currentUpdateState = MainWindowContent.readUpdateState(updateState)
                    // Only these four states carry info. Any other state, including the Idle set
                    // by resetUpdateState, yields null and hides the overlay.
                    val updateInfo = when (currentUpdateState) {
                        is UpdateState.Available    -> currentUpdateState.info
                        is UpdateState.Downloading  -> currentUpdateState.info
                        is UpdateState.ReadyToInstall -> currentUpdateState.info
                        is UpdateState.Error        -> currentUpdateState.info
                        else                        -> null
                    }
                    if (updateInfo != null) {
                        // It is placed after the screen branch in the same Box, so it is drawn
                        // above whichever screen is showing. Dismissing it routes through
                        // resetUpdateState.
                        UpdateOverlay(
                            manager = updateController,
                            info = updateInfo,
                            state = currentUpdateState,
                            onDismiss = { resetUpdateState(updateController) },
                        )
                    }
                }
            }

            // In fullscreen the title bar slides in from the top while isMouseNearTop is set.
            val titleBarVisible = MainWindowContent.readFlag(controlsVisibleState) && isMouseNearTop.value

            // The offsets use -it, the bar's own full height, so it starts and ends entirely above
            // the top edge. The fade runs alongside the slide.
            AnimatedVisibility(
                visible = titleBarVisible,
                modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth(),
                enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
                exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut(),
            ) {
                // The content is built with the same window, flag, player and fullscreen objects
                // as the in-column title bar, and is invoked with the AnimatedVisibility scope as
                // its receiver.
                WindowDragAreaContent(windowScope, shutdownFlag, applicationScope, playerManager, windowState, fullscreenState).invoke(this)
            }
        }
    }

    /**
     * The navigation helpers take every piece of state as a parameter and read no instance fields,
     * so the composable callbacks can call them directly.
     */
    companion object {
        private fun navigateToReveal(screenState: MutableState<AppScreen>) {
            MainWindowContent.writeScreen(screenState, AppScreen.REVEAL)
        }

        /**
         * Decides where the reveal leads. If a sync message is present, the session is cleared,
         * the message is reset and login follows. Otherwise profile selection follows. Trace: a
         * non-null message leads to clearSession, then null, then LOGIN; a null message leads
         * straight to PROFILE.
         */
        private fun resolveStartScreen(
            credentialsManager: CredentialsManager,
            syncMessageState: MutableState<String?>,
            screenState: MutableState<AppScreen>,
        ) {
            if (MainWindowContent.readText(syncMessageState) != null) {
                credentialsManager.clearSession()
                // The message is cleared before going to login, so the next reveal after a fresh
                // login starts with null unless the load sets it again.
                MainWindowContent.writeText(syncMessageState, null)
                MainWindowContent.writeScreen(screenState, AppScreen.LOGIN)
            } else {
                MainWindowContent.writeScreen(screenState, AppScreen.PROFILE)
            }
        }

        /**
         * The chosen profile is ignored here. MAIN takes the active profile from
         * profileManager.activeProfileFlow instead.
         */
        private fun onProfileSelected(
            screenState: MutableState<AppScreen>,
            @Suppress("UNUSED_PARAMETER") profile: ProfileEntity,
        ) {
            MainWindowContent.writeScreen(screenState, AppScreen.MAIN)
        }

        /**
         * Only changes the screen. It does not call clearSession, unlike the sync-message path in
         * resolveStartScreen.
         */
        private fun navigateToLogin(screenState: MutableState<AppScreen>) {
            MainWindowContent.writeScreen(screenState, AppScreen.LOGIN)
        }

        /**
         * Writes Idle straight into the manager's stateFlow. Idle is not one of the info-carrying
         * states, so the overlay disappears once that value reaches updateState.
         */
        private fun resetUpdateState(updateController: UpdateManager) {
            updateController.stateFlow.value = UpdateState.Idle
        }
    }
}
