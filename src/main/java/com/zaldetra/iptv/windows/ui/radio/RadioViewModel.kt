/*
 * Loads live categories and streams from the repository on an IO scope, keeps the stations whose
 * category name contains radio, and publishes the result through uiState. Loading starts at
 * construction, reload runs it again, and cancel stops running loads.
 */
package com.zaldetra.iptv.windows.ui.radio

import com.zaldetra.iptv.windows.data.repository.LiveRepository

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RadioViewModel(
    private val liveRepository: LiveRepository,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later reloads can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _state = MutableStateFlow(RadioUiState())
    val uiState: StateFlow<RadioUiState> = _state.asStateFlow()

    init {
        loadStations()
    }

    private fun loadStations() {
        scope.launch {
            try {
                val radioCats = liveRepository.getCategories()
                    .filter {
                        it.categoryName.contains("radio", ignoreCase = true) ||
                            it.categoryName.contains("Radio", ignoreCase = true)
                    }
                    .map { it.categoryId }

                val streams = liveRepository.getStreams()
                // Streams with a null category are dropped; with radio categories 3 and 9, only
                // streams in those two stay.
                val stations = streams.filter { s ->
                    s.categoryId != null && radioCats.contains(s.categoryId)
                }
                _state.value = RadioUiState(stations = stations, isLoading = false)
            } catch (e: CancellationException) {
                // cancel() stops the load quietly, not as a load error.
                throw e
            } catch (e: Exception) {
                // A failure replaces the whole state, so any stations shown before are cleared.
                _state.value = RadioUiState(error = e.message, isLoading = false)
            }
        }
    }

    fun buildStreamUrl(streamId: Int): String = liveRepository.buildStreamUrl(streamId)
    fun reload() { loadStations() }
    /**
     * Cancels only the children, so the scope stays alive for a later reload.
     */
    fun cancel() { scope.coroutineContext.cancelChildren() }
}
