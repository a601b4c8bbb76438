/*
 * Starts five concurrent jobs in a scope the caller supplies. Three of them construct the live,
 * movie and series loaders, and two run the session refresh and startup sync tasks. It then awaits
 * each job in turn, so load returns only after all of them have finished.
 */
package com.zaldetra.iptv.windows

import androidx.compose.runtime.MutableState
import com.zaldetra.iptv.windows.data.repository.CredentialsManager
import com.zaldetra.iptv.windows.data.repository.LiveRepository
import com.zaldetra.iptv.windows.data.repository.MoviesRepository
import com.zaldetra.iptv.windows.data.repository.SeriesRepository
import com.zaldetra.iptv.windows.network.ServerManager
import com.zaldetra.iptv.windows.network.SessionManager
import com.zaldetra.iptv.windows.network.XtreamApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class InitialDataLoader(
    private val liveRepository: LiveRepository,
    private val moviesRepository: MoviesRepository,
    private val seriesRepository: SeriesRepository,
    private val credentials: CredentialsManager,
    private val serverManager: ServerManager,
    private val xtreamService: XtreamApiService,
    private val sessionManager: SessionManager,
    private val syncMessage: MutableState<String?>
) {
    suspend fun load(scope: CoroutineScope) {
        val liveJob = scope.async { LiveStreamsLoader(liveRepository) }
        val moviesJob = scope.async { MoviesLoader(moviesRepository) }
        val seriesJob = scope.async { SeriesLoader(seriesRepository) }
        val sessionRefreshJob = scope.async {
            SessionRefreshTask(credentials, serverManager, xtreamService).refreshSession()
        }
        val startupSyncJob = scope.async {
            StartupSessionSyncTask(sessionManager, syncMessage).sync()
        }

        // Awaiting in sequence does not serialize the work, because every job is already running.
        // The total wait is that of the slowest job, and an exception from any awaited job is
        // rethrown here.
        liveJob.await()
        moviesJob.await()
        seriesJob.await()
        sessionRefreshJob.await()
        startupSyncJob.await()
    }
}
