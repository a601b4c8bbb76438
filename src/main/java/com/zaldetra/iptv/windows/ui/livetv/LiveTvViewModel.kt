/*
 * Holds the live TV screen's state in one StateFlow and updates it from the live and favorites
 * repositories. Construction starts load(), which fetches categories and streams on an IO scope,
 * drops radio categories, rewrites names, adds a favorites pseudo-category when live favorites
 * exist, and picks a default category. Selection, search and favorite changes each copy the
 * current state. The visible stream list is computed on demand from that state, while guide
 * entries are fetched per selected stream.
 */
package com.zaldetra.iptv.windows.ui.livetv

import com.zaldetra.iptv.windows.data.model.XtreamLiveCategory
import com.zaldetra.iptv.windows.data.model.XtreamLiveStream
import com.zaldetra.iptv.windows.data.repository.FavoritesRepository
import com.zaldetra.iptv.windows.data.repository.LiveRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LiveTvViewModel(
    private val liveRepository: LiveRepository,
    private val favoritesRepository: FavoritesRepository,
) {
    companion object {
        /**
         * Sentinel id for the synthetic favorites category; getFilteredStreams matches it to
         * filter by favorite ids instead of by categoryId.
         */
        const val FAVORITES_CATEGORY_ID = "bmc_favorites"
    }

    /**
     * The SupervisorJob keeps one failing load or guide job from cancelling the scope, so later
     * calls can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _uiState = MutableStateFlow(LiveTvUiState())
    val uiState: StateFlow<LiveTvUiState> = _uiState.asStateFlow()

    // Id of the stream currently being played
    private val _playingStreamId = MutableStateFlow<String?>(null)
    val playingStreamId: StateFlow<String?> = _playingStreamId.asStateFlow()
    fun setPlayingStreamId(id: String?) { _playingStreamId.value = id }

    init {
        load()
    }

    fun load(forceRefresh: Boolean = false) {
        scope.launch {
            // Clearing error here hides an earlier message while a retry is loading.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                val rawCategories = liveRepository.getCategories(forceRefresh)
                val streams = liveRepository.getStreams(forceRefresh)

                // Drop radio categories and clean up the remaining category names
                val categories = rawCategories
                    .filter { !it.categoryName.contains("radio", ignoreCase = true) }
                    .map { cat ->
                        val name = cat.categoryName
                            .replace(Regex("romania-\\s*", RegexOption.IGNORE_CASE), "")
                            .replace(Regex("romania\\s+", RegexOption.IGNORE_CASE), "")
                            .replace(Regex("\\bshow\\b", RegexOption.IGNORE_CASE), "Sport")
                            .trim()
                        // Example: "ROMANIA Show" loses "ROMANIA " to the second pattern, then the
                        // whole word "Show" becomes "Sport".
                        cat.copy(categoryName = name)
                    }

                // Favorites are read once per load; the pseudo-category appears only if at least
                // one live favorite exists.
                val favoriteStreamIds = favoritesRepository.getFavorites("live")
                    .map { it.streamId }.toSet()

                val categoriesWithFavorites = if (favoriteStreamIds.isNotEmpty()) {
                    listOf(XtreamLiveCategory(FAVORITES_CATEGORY_ID, "❤️ Favorite")) + categories
                } else {
                    categories
                }

                // Picks the first category whose name contains "divertisment", else the first
                // category (favorites when present), else null for an empty list, which makes
                // getFilteredStreams show every stream.
                val defaultCategoryId = categoriesWithFavorites
                    .firstOrNull { it.categoryName.contains("divertisment", ignoreCase = true) }
                    ?.categoryId
                    ?: categoriesWithFavorites.firstOrNull()?.categoryId

                // Every load, forced refreshes included, overwrites selectedCategoryId with the
                // default.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    categories = categoriesWithFavorites,
                    streams = streams,
                    selectedCategoryId = defaultCategoryId,
                )
            } catch (e: CancellationException) {
                // Rethrown so that cancel() ends the job instead of surfacing as an error.
                throw e
            } catch (e: Exception) {
                // Earlier categories and streams stay in place; only the error is set, with a
                // fixed message when the exception has none.
                _uiState.value = _uiState.value.copy(isLoading = false, error = e.message ?: "Eroare la încărcare")
            }
        }
    }

    fun selectCategory(categoryId: String) {
        // Switching category also clears the search text.
        _uiState.value = _uiState.value.copy(selectedCategoryId = categoryId, searchQuery = "")
    }

    fun selectStream(stream: XtreamLiveStream) {
        val isFav = favoritesRepository.isFavorite(stream.streamId?.toString() ?: "", "live")
        _uiState.value = _uiState.value.copy(
            selectedStream = stream,
            epgEntries = emptyList(),
            isFavorite = isFav,
        )
        // A stream without an id gets no guide, so epgEntries stays empty.
        val sid = stream.streamId ?: return
        scope.launch {
            val epg = liveRepository.getShortEpg(sid.toString())
            // A guide that arrives after another stream was selected is dropped.
            if (_uiState.value.selectedStream?.streamId == sid) _uiState.value = _uiState.value.copy(epgEntries = epg)
        }
    }

    fun setSearchQuery(query: String) {
        _uiState.value = _uiState.value.copy(searchQuery = query)
    }

    fun getStreamUrl(streamId: Int): String = liveRepository.buildStreamUrl(streamId)

    /**
     * Filters by category first (favorites by stringified id, null meaning all), then by
     * case-insensitive name substring; with a non-blank query, streams with a null name drop out.
     * Favorites are reread on each call, so toggles show without a reload.
     */
    fun getFilteredStreams(): List<XtreamLiveStream> {
        val state = _uiState.value
        val categoryFiltered = when {
            state.selectedCategoryId == FAVORITES_CATEGORY_ID -> {
                val favIds = favoritesRepository.getFavorites("live").map { it.streamId }.toSet()
                state.streams.filter { it.streamId?.toString() in favIds }
            }
            state.selectedCategoryId == null -> state.streams
            else -> state.streams.filter { it.categoryId == state.selectedCategoryId }
        }
        return if (state.searchQuery.isBlank()) categoryFiltered
        else categoryFiltered.filter { it.name?.contains(state.searchQuery, ignoreCase = true) == true }
    }

    fun isFavorite(streamId: Int): Boolean =
        favoritesRepository.isFavorite(streamId.toString(), "live")

    fun toggleFavorite(stream: XtreamLiveStream): Boolean {
        // Returns false without touching the repository when the id or name is missing.
        val sid = stream.streamId?.toString() ?: return false
        val name = stream.name ?: return false
        val added = favoritesRepository.toggleFavorite(sid, name, stream.directSource, stream.streamIcon, "live")
        // isFavorite is reread from the repository rather than taken from the returned flag.
        _uiState.value = _uiState.value.copy(isFavorite = favoritesRepository.isFavorite(sid, "live"))
        val cats = _uiState.value.categories
        // Adding the first favorite puts the pseudo-category at the front, and removing the last
        // one drops it; selectedCategoryId is left unchanged either way.
        if (added && cats.none { it.categoryId == FAVORITES_CATEGORY_ID }) {
            _uiState.value = _uiState.value.copy(
                categories = listOf(XtreamLiveCategory(FAVORITES_CATEGORY_ID, "❤️ Favorite")) + cats
            )
        } else if (!added && favoritesRepository.getFavorites("live").isEmpty()) {
            _uiState.value = _uiState.value.copy(
                categories = cats.filter { it.categoryId != FAVORITES_CATEGORY_ID }
            )
        }
        return added
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    /**
     * Only child jobs are cancelled, so the scope stays active and load can run again.
     */
    fun cancel() { scope.coroutineContext.cancelChildren() }
}
