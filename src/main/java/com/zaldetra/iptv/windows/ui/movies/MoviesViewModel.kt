/*
 * Drives the movie browsing screen by loading VOD categories and streams from the repositories
 * into one MoviesUiState flow. load puts Favorites, Continue Watching and Recently Added entries
 * ahead of the server categories and selects Recently Added. refreshProgress rebuilds only those
 * synthetic entries and the progress map after favorite or watch changes. selectCategory,
 * setSearchQuery and selectMovie then shape what getFilteredStreams and buildStreamUrl return, and
 * cancel stops any launched work.
 */
package com.zaldetra.iptv.windows.ui.movies

import com.zaldetra.iptv.windows.data.model.XtreamVodCategory
import com.zaldetra.iptv.windows.data.model.XtreamVodStream
import com.zaldetra.iptv.windows.data.repository.FavoritesRepository
import com.zaldetra.iptv.windows.data.repository.MoviesRepository
import com.zaldetra.iptv.windows.data.repository.WatchProgressRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MoviesViewModel(
    internal val moviesRepository: MoviesRepository,
    private val favoritesRepository: FavoritesRepository,
    private val watchProgressRepository: WatchProgressRepository,
) {
    companion object {
        /**
         * The synthetic ids are wrapped in double underscores so they can sit in the same list as
         * server category ids and be told apart by comparison.
         */
        const val CAT_RECENTLY_ADDED = "__recently_added__"
        const val CAT_CONTINUE = "__continue_watching__"
        const val CAT_FAVORITES = "__favorites__"
        const val RECENTLY_ADDED_COUNT = 30
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Repository calls run on
     * the IO dispatcher, off the caller's thread, so every state change is an atomic update.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Internal rather than private, so code in the same module can read and write the state
     * directly.
     */
    internal val _uiState = MutableStateFlow(MoviesUiState())
    val uiState: StateFlow<MoviesUiState> = _uiState.asStateFlow()

    /**
     * Constructing the view model already starts a load, so the first state seen has isLoading
     * false and empty lists until that coroutine begins.
     */
    init { load() }

    fun load(forceRefresh: Boolean = false) {
        scope.launch {
            // Any earlier error is cleared before the repository calls, so a retry does not keep
            // showing a stale message.
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                val categories = moviesRepository.getCategories(forceRefresh)
                val streams = moviesRepository.getStreams(forceRefresh)
                val progressMap = watchProgressRepository.getAllProgressMap("movie")
                // Only the emptiness of these id sets matters here; selectCategory reads the
                // repositories again when a synthetic category is opened.
                val favorites = favoritesRepository.getFavorites("movie").map { it.streamId }.toSet()
                val continueStreamIds = watchProgressRepository.getContinueWatching("movie").map { it.streamId }.toSet()
                // The resulting order is Favorites, then Continue Watching, then Recently Added,
                // then server categories; the first two appear only when they have at least one
                // entry.
                val syntheticCategories = buildList {
                    if (favorites.isNotEmpty())
                        add(XtreamVodCategory(CAT_FAVORITES, "Favorite", 0))
                    if (continueStreamIds.isNotEmpty())
                        add(XtreamVodCategory(CAT_CONTINUE, "Continuă vizionarea", 0))
                    add(XtreamVodCategory(CAT_RECENTLY_ADDED, "Adăugate recent", 0))
                } + categories
                // A null or non-numeric added value sorts as 0, so for example a stream with
                // "1700" comes before one with "abc", and only the first 30 are kept.
                val recentlyAdded = streams
                    .sortedByDescending { it.added?.toLongOrNull() ?: 0L }
                    .take(RECENTLY_ADDED_COUNT)
                // The selection is reset to Recently Added on every load, including a forced
                // refresh.
                _uiState.update { it.copy(
                    isLoading = false,
                    categories = syntheticCategories,
                    streams = streams,
                    selectedCategoryId = CAT_RECENTLY_ADDED,
                    categoryStreams = recentlyAdded,
                    streamProgress = progressMap,
                ) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that cancel() ends the coroutine instead of having
                // it recorded as a load error.
                throw e
            } catch (e: Exception) {
                // On failure the earlier categories and streams stay in place, and only the
                // loading flag and the message change.
                _uiState.update { it.copy(isLoading = false, error = e.message) }
            }
        }
    }

    /** Reîmprospătează progresul și categoriile sintetice fără a re-descărca categoriile. */
    fun refreshProgress() {
        // Unlike load, this sets no loading flag and has no error handling of its own.
        scope.launch {
            val progressMap = watchProgressRepository.getAllProgressMap("movie")
            val continueStreamIds = watchProgressRepository.getContinueWatching("movie").map { it.streamId }.toSet()
            val favorites = favoritesRepository.getFavorites("movie").map { it.streamId }.toSet()
            // Păstrăm categoriile reale, refacem sintetizile
            val realCategories = _uiState.value.categories.filter {
                it.categoryId != CAT_RECENTLY_ADDED &&
                it.categoryId != CAT_CONTINUE &&
                it.categoryId != CAT_FAVORITES
            }
            val syntheticCategories = buildList {
                if (favorites.isNotEmpty())
                    add(XtreamVodCategory(CAT_FAVORITES, "Favorite", 0))
                if (continueStreamIds.isNotEmpty())
                    add(XtreamVodCategory(CAT_CONTINUE, "Continuă vizionarea", 0))
                add(XtreamVodCategory(CAT_RECENTLY_ADDED, "Adăugate recent", 0))
            } + realCategories
            // selectedCategoryId and categoryStreams are left as they are, so an open synthetic
            // category keeps its old list until it is selected again.
            _uiState.update { it.copy(
                categories = syntheticCategories,
                streamProgress = progressMap,
            ) }
        }
    }

    /** Resetează selecția categoriei la "Adăugate recent" și curăță căutarea. */
    fun resetToRecent() {
        val streams = _uiState.value.streams
        // With nothing loaded yet, the search text and the current selection are kept unchanged.
        if (streams.isEmpty()) return
        val recentlyAdded = streams
            .sortedByDescending { it.added?.toLongOrNull() ?: 0L }
            .take(RECENTLY_ADDED_COUNT)
        _uiState.update { it.copy(
            selectedCategoryId = CAT_RECENTLY_ADDED,
            categoryStreams = recentlyAdded,
            searchQuery = "",
            selectedMovie = null,
            movieInfo = null,
        ) }
    }

    /**
     * Runs on the caller's thread, including the repository reads for the Favorites and Continue
     * Watching cases.
     */
    fun selectCategory(categoryId: String) {
        val streams = _uiState.value.streams
        val filtered = when (categoryId) {
            CAT_FAVORITES -> {
                val favIds = favoritesRepository.getFavorites("movie").map { it.streamId }.toSet()
                streams.filter { it.streamId in favIds }
            }
            CAT_RECENTLY_ADDED -> streams
                .sortedByDescending { it.added?.toLongOrNull() ?: 0L }
                .take(RECENTLY_ADDED_COUNT)
            CAT_CONTINUE -> {
                // The most advanced positions come first. Ids missing from the loaded streams are
                // dropped by mapNotNull, and streams without an id are keyed under an empty
                // string.
                val orderedIds = watchProgressRepository.getContinueWatching("movie").sortedByDescending { it.positionMs }.map { it.streamId }
                val byId = streams.associateBy { it.streamId ?: "" }
                orderedIds.mapNotNull { byId[it] }
            }
            // Randomizăm categoriile reale (nu sintetizile) la fiecare click
            else -> streams.filter { it.categoryId == categoryId }.shuffled()
        }
        _uiState.update { it.copy(
            selectedCategoryId = categoryId,
            categoryStreams = filtered,
            searchQuery = "",
            selectedMovie = null,
            movieInfo = null,
        ) }
    }

    /**
     * The query does not touch categoryStreams; getFilteredStreams decides which list is used.
     */
    fun setSearchQuery(q: String) { _uiState.update { it.copy(searchQuery = q) } }

    fun selectMovie(movie: XtreamVodStream) {
        // A movie without an id loads nothing, so it does not show as loading.
        _uiState.update { it.copy(selectedMovie = movie, movieInfo = null, loadingInfo = movie.streamId != null) }
        scope.launch {
            val streamId = movie.streamId ?: return@launch
            val info = moviesRepository.getVodInfo(streamId)
            // The flag set above is cleared once info is loaded. Info that arrives after
            // another movie was selected is dropped.
            _uiState.update { if (it.selectedMovie?.streamId == streamId) it.copy(movieInfo = info, loadingInfo = false) else it }
        }
    }

    fun getFilteredStreams(): List<XtreamVodStream> {
        val s = _uiState.value
        // A non-blank query searches all streams and ignores the category. For example, "  matrix
        // " is trimmed and matches "The Matrix", while streams with a null name never match.
        return if (s.searchQuery.isNotBlank())
            s.streams.filter { it.name?.contains(s.searchQuery.trim(), ignoreCase = true) == true }
        else s.categoryStreams
    }

    fun buildStreamUrl(): String {
        // Returns an empty string when no movie is selected or the movie has no id, and uses "mp4"
        // when no container extension is set.
        val movie = _uiState.value.selectedMovie ?: return ""
        val ext = movie.containerExtension ?: "mp4"
        return moviesRepository.buildStreamUrl(movie.streamId ?: return "", ext)
    }

    /**
     * A movie with no saved record starts from 0.
     */
    fun getSavedPosition(streamId: String): Long =
        watchProgressRepository.get(streamId, "movie")?.positionMs ?: 0L

    fun isFavorite(streamId: String): Boolean =
        favoritesRepository.isFavorite(streamId, "movie")

    fun toggleFavorite(movie: XtreamVodStream): Boolean {
        // A movie without an id cannot be stored, so it is reported as not added; a null name is
        // stored as an empty string.
        val streamId = movie.streamId ?: return false
        val added = favoritesRepository.toggleFavorite(
            streamId,
            movie.name ?: "",
            null,
            movie.streamIcon,
            "movie",
        )
        // Dacă e prima favorită, actualizează lista de categorii
        val cats = _uiState.value.categories
        // The Favorites entry is added at once here because refreshProgress runs asynchronously.
        // Removing the last favorite is left to refreshProgress, which rebuilds the list from the
        // repository.
        if (added && cats.none { it.categoryId == CAT_FAVORITES }) {
            val updated = listOf(XtreamVodCategory(CAT_FAVORITES, "Favorite", 0)) + cats
            _uiState.update { it.copy(categories = updated) }
        }
        refreshProgress()
        return added
    }

    fun isWatched(streamId: String): Boolean =
        (watchProgressRepository.get(streamId, "movie")?.fraction ?: 0f) >= 0.95f

    fun markAsWatched(streamId: String) {
        watchProgressRepository.save(streamId, "movie", 100000L, 100000L)
        // The refresh makes the progress map and the Continue Watching entry reflect the saved
        // record.
        refreshProgress()
    }

    fun markAsUnwatched(streamId: String) {
        watchProgressRepository.delete(streamId, "movie")
        refreshProgress()
    }

    /**
     * Only the children are cancelled, so the scope stays usable and a later load or selectMovie
     * can still launch.
     */
    fun cancel() { scope.coroutineContext.cancelChildren() }
}
