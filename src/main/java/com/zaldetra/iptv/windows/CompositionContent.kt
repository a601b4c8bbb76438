/*
 * Builds the app's root composable from the window state, the managers and the repositories it is
 * given. When invoked, it picks a string table from the language preference and provides it
 * through LocalStrings around AppContent. Every constructor value is passed on to AppContent
 * unchanged, so this class only wires the two together. The preference is read on each invocation,
 * so the strings match the preference at the time of that composition.
 */
package com.zaldetra.iptv.windows

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.WindowState
import com.zaldetra.iptv.windows.update.UpdateManager
import com.zaldetra.iptv.windows.update.UpdateState
import com.zaldetra.iptv.windows.data.repository.CredentialsManager
import com.zaldetra.iptv.windows.data.repository.FavoritesRepository
import com.zaldetra.iptv.windows.data.repository.LanguagePreference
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
import com.zaldetra.iptv.windows.ui.strings.StringsEn
import com.zaldetra.iptv.windows.ui.strings.StringsRo
import com.zaldetra.iptv.windows.ui.strings.LocalStrings
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds references only and never changes them; each is handed to AppContent in the same order it
 * is declared here.
 */
internal class CompositionContent(
    private val isMouseNearTop: MutableState<Boolean>,
    private val windowScope: WindowScope,
    private val controlsVisibleState: MutableState<Boolean>,
    private val exitRequested: AtomicBoolean,
    private val applicationScope: ApplicationScope,
    private val playerManager: VlcjPlayerManager,
    private val windowState: WindowState,
    private val fullscreenState: MutableState<Boolean>,
    private val credentials: CredentialsManager,
    private val liveRepository: LiveRepository,
    private val moviesRepository: MoviesRepository,
    private val seriesRepository: SeriesRepository,
    private val serverManager: ServerManager,
    private val apiService: XtreamApiService,
    private val sessionManager: SessionManager,
    private val profileManager: ProfileManager,
    private val favoritesRepository: FavoritesRepository,
    private val watchProgressRepository: WatchProgressRepository,
    private val watchEventManager: WatchEventManager,
    private val updateManager: UpdateManager,
    private val screenState: MutableState<AppScreen>,
    private val syncMessageState: MutableState<String?>,
    private val updateState: State<UpdateState>,
) {
    /**
     * The match is exact: "EN" or "en-US" would also get StringsRo.
     */
    @Composable
    fun invoke() {
        // English when selected, Romanian otherwise
        val strings = if (LanguagePreference.language.value == "en") StringsEn else StringsRo
        // Only AppContent and the content below it see this LocalStrings value. The arguments are
        // positional, and several share a type, such as the three MutableState<Boolean> values, so
        // swapping two of them would still compile but wire the wrong state.
        CompositionLocalProvider(LocalStrings provides strings) { AppContent(isMouseNearTop, windowScope, controlsVisibleState, exitRequested, applicationScope, playerManager, windowState, fullscreenState, credentials, liveRepository, moviesRepository, seriesRepository, serverManager, apiService, sessionManager, profileManager, favoritesRepository, watchProgressRepository, watchEventManager, updateManager, screenState, syncMessageState, updateState) }
    }
}
