package com.zaldetra.iptv.windows

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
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
import com.zaldetra.iptv.windows.ui.theme.AppTheme
import com.zaldetra.iptv.windows.update.UpdateManager
import com.zaldetra.iptv.windows.update.UpdateState
import java.awt.Color
import java.awt.image.BufferedImage
import java.util.concurrent.atomic.AtomicBoolean
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

/**
 * Wires AWT behaviour onto the Compose window (background, icon, minimize/resize repaint, F11 key,
 * pointer near the top), then renders the nav host inside the theme.
 */
@Composable
internal fun MainWindowContent(
    scope: FrameWindowScope,
    iconImage: BufferedImage,
    fullscreenState: MutableState<Boolean>,
    controlsVisibleState: MutableState<Boolean>,
    closingFlag: AtomicBoolean,
    applicationScope: ApplicationScope,
    vlcPlayerManager: VlcjPlayerManager,
    windowState: WindowState,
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
    // SideEffect runs after every successful composition, so the background and icon are set again
    // on each recomposition.
    SideEffect(
        {
            scope.window.background = Color.BLACK
            scope.window.iconImages = listOf(iconImage)
        },
    )

    // Keyed on Unit, so the listeners are added once for this composition and removed on dispose.
    // Recomposition never stacks duplicate listeners.
    DisposableEffect(Unit) {
        // Shared between the window and component listeners
        val isIconified = Ref.BooleanRef()

        val windowListener = IconifyListener(isIconified, scope)
        val componentListener = ResizeValidator(isIconified, scope)
        scope.window.addWindowListener(windowListener)
        scope.window.addComponentListener(componentListener)

        WindowListenersDisposable(scope, windowListener, componentListener)
    }

    DisposableEffect(Unit) {
        val keyListener = KeyToggleListener(fullscreenState)
        // Compose keeps the keyboard focus on its own component inside the window, so a listener
        // on the window itself never hears a key. The dispatcher sees every key press first and
        // hands it on, leaving it to go on to Compose as well.
        val keyDispatcher = KeyEventDispatcher { e ->
            if (e.id == java.awt.event.KeyEvent.KEY_PRESSED) keyListener.keyPressed(e)
            false
        }
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher)
        onDispose {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher)
        }
    }

    val hovering = remember { mutableStateOf(false) }
    // Holds the pending auto-hide job so that a pointer move near the top can cancel it.
    val hideJob = remember { mutableStateOf<Job?>(null) }
    val coroutineScope = rememberCoroutineScope()

    // Keyed on controls visibility: the motion listener exists only while controls are shown. A
    // change disposes the previous effect first.
    DisposableEffect(controlsVisibleState.value) {
        if (!controlsVisibleState.value) {
            hovering.value = false
            NoOpDisposable()
        } else {
            val listener = MouseEdgeListener(hovering, hideJob, coroutineScope)
            scope.window.addMouseMotionListener(listener)
            // Removing the listener and cancelling the pending job keeps a late timer from
            // touching hovering once controls are hidden.
            MouseListenerDisposable(scope, listener, hovering, hideJob)
        }
    }

    AppTheme {
        // The hover state itself goes down; the title bar overlay reads it and recomposes when the
        // pointer enters or leaves the top edge.
        AppNavHost(
            isMouseNearTop = hovering,
            windowScope = scope,
            controlsVisibleState = controlsVisibleState,
            isClosingFlag = closingFlag,
            applicationScope = applicationScope,
            vlcPlayerManager = vlcPlayerManager,
            windowState = windowState,
            fullscreenState = fullscreenState,
            credentialsManager = credentialsManager,
            liveRepository = liveRepository,
            moviesRepository = moviesRepository,
            seriesRepository = seriesRepository,
            serverManager = serverManager,
            xtreamApiService = xtreamApiService,
            sessionManager = sessionManager,
            profileManager = profileManager,
            favoritesRepository = favoritesRepository,
            watchProgressRepository = watchProgressRepository,
            watchEventManager = watchEventManager,
            updateManager = updateManager,
            screenState = screenState,
            syncMessageState = syncMessageState,
            updateState = updateState,
        )
    }
}
