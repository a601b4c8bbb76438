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
import com.zaldetra.iptv.windows.ui.theme.AppTheme
import com.zaldetra.iptv.windows.update.UpdateManager
import com.zaldetra.iptv.windows.update.UpdateState
import java.awt.Color
import java.awt.image.BufferedImage
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

/**
 * Wires AWT behaviour onto the Compose window (background, icon, minimize/resize repaint, F key,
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
    coroutineHolder: UpdateManager,
    selectedItemState: MutableState<AppScreen>,
    selectedKeyState: MutableState<String>,
    sharedState: State<UpdateState>,
) {
    val windowScope: WindowScope = scope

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
        var isIconified = false

        val windowListener = object : java.awt.event.WindowAdapter() {
            override fun windowIconified(e: java.awt.event.WindowEvent?) {
                isIconified = true
            }

            // After the window is restored, a fresh layout and paint are forced so the content is
            // drawn at the restored size.
            override fun windowDeiconified(e: java.awt.event.WindowEvent?) {
                isIconified = false
                scope.window.revalidate()
                scope.window.repaint()
            }
        }
        val componentListener = object : java.awt.event.ComponentAdapter() {
            override fun componentResized(e: java.awt.event.ComponentEvent?) {
                // Resize events while minimized are ignored. The deiconify handler does the
                // relayout instead.
                if (isIconified) return

                scope.window.revalidate()
                scope.window.repaint()
            }
        }
        scope.window.addWindowListener(windowListener)
        scope.window.addComponentListener(componentListener)

        onDispose {
            scope.window.removeWindowListener(windowListener)
            scope.window.removeComponentListener(componentListener)
        }
    }

    DisposableEffect(Unit) {
        val keyListener = object : java.awt.event.KeyAdapter() {
            override fun keyPressed(e: java.awt.event.KeyEvent) {
                // Only the flag flips here. The window placement follows from fullscreenState
                // wherever that state is applied.
                if (e.keyCode == java.awt.event.KeyEvent.VK_F) {
                    fullscreenState.value = !fullscreenState.value
                }
            }
        }
        scope.window.addKeyListener(keyListener)
        onDispose {
            scope.window.removeKeyListener(keyListener)
        }
    }

    val hovering = remember { mutableStateOf(false) }
    // Holds the pending auto-hide job so that each pointer move can cancel the previous one.
    val hideJob = remember { mutableStateOf<Any?>(null) }
    val coroutineScope = rememberCoroutineScope()

    // Keyed on controls visibility: the motion listener exists only while controls are shown. A
    // change disposes the previous effect first.
    DisposableEffect(controlsVisibleState.value) {
        if (!controlsVisibleState.value) {
            hovering.value = false
            onDispose {}
        } else {
            val listener = object : java.awt.event.MouseMotionAdapter() {
                override fun mouseMoved(e: java.awt.event.MouseEvent) {
                    // The top 100 px counts as hovering. For example, y = 40 sets hovering, while
                    // y = 250 clears it and restarts the 3000 ms reset. Only the last move below
                    // the band keeps a live timer.
                    hovering.value = e.y < 100
                    if (e.y >= 100) {
                        (hideJob.value as? kotlinx.coroutines.Job)?.cancel()
                        hideJob.value = coroutineScope.launch {
                            kotlinx.coroutines.delay(3000)
                            hovering.value = false
                        }
                    }
                }
            }
            scope.window.addMouseMotionListener(listener)
            // Removing the listener and cancelling the pending job keeps a late timer from
            // touching hovering once controls are hidden.
            onDispose {
                scope.window.removeMouseMotionListener(listener)
                (hideJob.value as? kotlinx.coroutines.Job)?.cancel()
                hovering.value = false
            }
        }
    }

    AppTheme {
        // hovering.value is read here, so AppNavHost recomposes when the pointer enters or leaves
        // the top band.
        AppNavHost(
            isMouseNearTop = hovering.value,
            windowScope = windowScope,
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
            coroutineHolder = coroutineHolder,
            selectedItemState = selectedItemState,
            selectedKeyState = selectedKeyState,
            updateState = sharedState,
        )
    }
}
