/*
 * Runs InitialDataLoader inside a supervisorScope and passes that scope as the one its jobs are
 * launched in.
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
import kotlinx.coroutines.supervisorScope

internal class SupervisedDataLoad(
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
        // In a supervisorScope a failing child does not cancel its siblings, and the scope returns
        // only once every child has completed. If the block itself throws, for example when an
        // await rethrows a job's failure, the scope and its remaining children are cancelled.
        supervisorScope {
            InitialDataLoader(
                liveRepository = liveRepository,
                moviesRepository = moviesRepository,
                seriesRepository = seriesRepository,
                credentials = credentials,
                serverManager = serverManager,
                xtreamService = xtreamService,
                sessionManager = sessionManager,
                syncMessage = syncMessage
            ).load(this)
        }
    }
}
