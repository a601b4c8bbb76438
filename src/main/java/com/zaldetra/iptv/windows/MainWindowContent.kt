/*
 * Builds the app's single undecorated main window from services taken out of Koin, and owns the
 * shutdown path. invoke starts startup effects once and keeps navigation state (current screen,
 * sync message, fullscreen flag) in remembered Compose state. It hands that state, with the
 * services, to the MainWindowContent composable inside the Window. The close request and the
 * companion's exitApplication both go through releaseAndExit, where a shared AtomicBoolean lets
 * only the first caller run the teardown.
 */
package com.zaldetra.iptv.windows

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import com.zaldetra.iptv.windows.config.ActiveFlavor
import com.zaldetra.iptv.windows.data.local.AppDatabase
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
import java.awt.image.BufferedImage
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess
import org.koin.core.Koin

// ─────────────────────────────────────────────────────────────────────────────
// MainWindow — finestra principale dell'applicazione
// ─────────────────────────────────────────────────────────────────────────────

private fun forceExit() {
    // Last-resort exit: it waits 2.5 s and then ends the JVM with status 0. It runs on a daemon
    // thread, so it never keeps the process alive by itself.
    Thread.sleep(2500)
    exitProcess(0)
}

/**
 * The teardown order is: release the VLC player, close the database, ask Compose to exit, then
 * start the force-exit watchdog. Callers must pass the same AtomicBoolean for the single-run guard
 * to hold.
 */
internal fun releaseAndExit(
    quitting: AtomicBoolean,
    appScope: ApplicationScope,
    vlcPlayerManager: VlcjPlayerManager,
) {
    // Anti double-trigger: al massimo una release + forceExit.
    if (!quitting.compareAndSet(false, true)) return
    // Release VLC esplicito prima di exitApplication; gli errori vengono ignorati.
    runCatching { vlcPlayerManager.release() }
    // Closed only after the player release, whether or not that release threw.
    AppDatabase.close()
    appScope.exitApplication()
    // Kill a 2.5s come last resort, su un thread daemon.
    Thread(::forceExit).apply {
        // Because it is a daemon, the sleeping thread dies with the JVM when the normal exit
        // finishes first.
        isDaemon = true
        name = "bmc-force-exit"
    }.start()
}

/**
 * Holds the Koin container, the update manager and the icon image, and renders the window when
 * invoked as a composable.
 */
internal class MainWindowContent(
    private val koin: Koin,
    private val updateManager: UpdateManager,
    private val image: BufferedImage,
) {


@Composable
operator fun invoke(appScope: ApplicationScope) {
    // Resolve dependencies
    val credentialsManager = koin.get<CredentialsManager>()
    // These services are looked up with koin.get every time invoke recomposes. None of them is
    // wrapped in remember.
    val vlcPlayerManager = koin.get<VlcjPlayerManager>()
    val xtreamApiService = koin.get<XtreamApiService>()
    val serverManager = koin.get<ServerManager>()
    val sessionManager = koin.get<SessionManager>()
    val profileManager = koin.get<ProfileManager>()
    val liveRepository = koin.get<LiveRepository>()
    val moviesRepository = koin.get<MoviesRepository>()
    val seriesRepository = koin.get<SeriesRepository>()
    val favoritesRepository = koin.get<FavoritesRepository>()
    val watchProgressRepository = koin.get<WatchProgressRepository>()
    val watchEventManager = koin.get<WatchEventManager>()
    // Kept in remember so every close path shares one flag across recompositions. The same flag is
    // handed down as closingFlag.
    val quitting = remember { AtomicBoolean(false) }

    // Keyed on Unit, so it runs once when invoke enters composition and is cancelled when it
    // leaves. Exceptions from VlcInitCoroutine are swallowed.
    LaunchedEffect(Unit) {
        runCatching { VlcInitCoroutine(vlcPlayerManager).invoke(this) }
    }

    // Readers of updateState recompose each time updateManager.state emits.
    val updateState = updateManager.state.collectAsState()

    LaunchedEffect(Unit) {
        DelayedLaunchCoroutine(updateManager).invoke(this)
    }

    // ── Unica navigation stato ──────────────────────────────────────────
    val screen = remember {
        // Chosen once. A saved session (hasSession true) starts on REVEAL; otherwise the user
        // starts on LOGIN.
        mutableStateOf(
            if (credentialsManager.hasSession()) AppScreen.REVEAL
            else AppScreen.LOGIN
        )
    }
    // null means no sync message is shown.
    val syncMessageState = remember { mutableStateOf<String?>(null) }
    // The window opens at 1280 x 800 dp.
    val windowState = rememberWindowState(
        width = 1280.dp,
        height = 800.dp,
    )

    // Fullscreen tracking
    val isWindowFullscreen = remember { mutableStateOf(false) }

    // Apply the fullscreen state to the window placement
    LaunchedEffect(isWindowFullscreen.value) {
        // Keyed on the flag's value, so each toggle cancels the previous run and starts a new one
        // for the new value.
        FullscreenPlacementCoroutine(windowState, isWindowFullscreen).invoke(this)
    }

    // The BufferedImage is converted once and reused across recompositions.
    val icon = remember { BitmapPainter(image.toComposeImageBitmap()) }

    // The window is undecorated, so there is no system title bar. Closing it always goes through
    // releaseAndExit.
    Window(
        onCloseRequest = {
            releaseAndExit(
                quitting = quitting,
                appScope = appScope,
                vlcPlayerManager = vlcPlayerManager,
            )
        },
        state = windowState,
        title = ActiveFlavor.appName,
        // Fallback icon per la finestra
        icon = icon,
        undecorated = true,
    ) {
            // The fullscreen flag also says whether the window controls are shown as the overlay
            // bar, so the same state fills both slots.
            MainWindowContent(
                scope = this,
                iconImage = image,
                fullscreenState = isWindowFullscreen,
                controlsVisibleState = isWindowFullscreen,
                closingFlag = quitting,
                applicationScope = appScope,
                vlcPlayerManager = vlcPlayerManager,
                windowState = windowState,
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
                screenState = screen,
                syncMessageState = syncMessageState,
                updateState = updateState,
            )
    }
}

    /**
     * Small helpers that let callers read and write the state holders without touching .value
     * directly.
     */
    companion object {
        fun readFlag(state: State<Boolean>): Boolean = state.value

        fun readScreen(state: State<AppScreen>): AppScreen = state.value

        fun readUpdateState(state: State<UpdateState>): UpdateState = state.value

        /**
         * Writing here recomposes every reader of the screen state, which is how navigation
         * switches screens.
         */
        fun writeScreen(state: MutableState<AppScreen>, screen: AppScreen) {
            state.value = screen
        }

        fun readText(state: State<String?>): String? = state.value

        fun writeText(state: MutableState<String?>, text: String?) {
            state.value = text
        }

        /**
         * Just forwards to releaseAndExit. Passing a fresh AtomicBoolean instead of the shared one
         * would allow a second release.
         */
        fun exitApplication(quitting: AtomicBoolean, appScope: ApplicationScope, vlcPlayerManager: VlcjPlayerManager) =
            releaseAndExit(quitting, appScope, vlcPlayerManager)
    }
}
