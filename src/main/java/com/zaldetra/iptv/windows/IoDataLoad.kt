/*
 * Moves the whole startup data load onto the IO dispatcher and hands every dependency unchanged to
 * SupervisedDataLoad, which in turn drives InitialDataLoader. run suspends until that load
 * finishes, so a caller can await it without blocking its own thread.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class IoDataLoad(
    private val liveRepository: LiveRepository,
    private val moviesRepository: MoviesRepository,
    private val seriesRepository: SeriesRepository,
    private val credentials: CredentialsManager,
    private val serverManager: ServerManager,
    private val xtreamService: XtreamApiService,
    private val sessionManager: SessionManager,
    private val syncMessage: MutableState<String?>
) {
    suspend fun run() {
        // Dispatchers.IO is sized for blocking calls, so the repository and network work started
        // below can wait on IO without occupying the caller's threads.
        withContext(Dispatchers.IO) {
            SupervisedDataLoad(
                liveRepository = liveRepository,
                moviesRepository = moviesRepository,
                seriesRepository = seriesRepository,
                credentials = credentials,
                serverManager = serverManager,
                xtreamService = xtreamService,
                sessionManager = sessionManager,
                syncMessage = syncMessage
            ).run()
        }
    }
}
