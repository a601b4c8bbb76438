/*
 * Holds the series screen's state and fills it from the series, favorites and watch-progress
 * repositories. Every change replaces the one `MutableStateFlow` value with a `copy`, and the UI
 * reads it through `uiState`. `load` fetches categories, series, progress and favorites on an IO
 * scope, puts virtual categories (Favorite, Continuă vizionarea, Adăugate recent) before the
 * provider's, and selects Adăugate recent. Category, search and reset calls only pick from the
 * loaded `seriesList`. Selecting a series fetches its info asynchronously and then looks up
 * episode progress; season, episode, URL and next-episode calls work on that stored info. Favorite
 * and watched toggles write to the repositories first, then refresh the derived state.
 */
package com.zaldetra.iptv.windows.ui.series

import com.zaldetra.iptv.windows.data.model.XtreamSeriesCategory
import com.zaldetra.iptv.windows.data.model.XtreamSeriesEpisode
import com.zaldetra.iptv.windows.data.model.XtreamSeriesStream
import com.zaldetra.iptv.windows.data.repository.FavoritesRepository
import com.zaldetra.iptv.windows.data.repository.SeriesRepository
import com.zaldetra.iptv.windows.data.repository.WatchProgressRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SeriesViewModel(
    internal val seriesRepository: SeriesRepository,
    private val favoritesRepository: FavoritesRepository,
    private val watchProgressRepository: WatchProgressRepository,
) {
    /**
     * The `SupervisorJob` keeps one failed child from cancelling the scope, so later launches
     * still run. `Dispatchers.IO` keeps repository calls off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Each writer reads the current value and writes back a modified copy, so fields it does not
     * name keep their values.
     */
    private val _uiState = MutableStateFlow(SeriesUiState())
    val uiState: StateFlow<SeriesUiState> = _uiState.asStateFlow()

    companion object {
        // Ids of the virtual categories, which are matched before the provider's real category ids
        // in `selectCategory`.
        const val CAT_RECENTLY_ADDED  = "__recently_added__"
        const val CAT_CONTINUE        = "__continue_watching__"
        const val CAT_FAVORITES       = "__favorites__"
        const val RECENTLY_ADDED_COUNT = 30
    }

    /**
     * Loading starts as soon as the object is built, so the UI sees `isLoading` without calling
     * anything.
     */
    init { load() }

    /**
     * With `forceRefresh` true the flag is passed on to both repository fetches.
     */
    fun load(forceRefresh: Boolean = false) {
        scope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                val cats = seriesRepository.getCategories(forceRefresh)
                val all  = seriesRepository.getSeries(forceRefresh)

                // The progress map and both id sets are fetched on every load, so the virtual
                // category pills reflect the repositories at this moment.
                val progressMap = watchProgressRepository.getAllProgressMap("series")

                val allFavoriteIds = favoritesRepository.getFavorites("series").map { it.streamId }.toSet()

                // Toate seriale cu progres salvat — nivel serial, pentru categoria „Continuă vizionarea”
                val allProgressIds = watchProgressRepository.getContinueWatching("series")
                    .map { it.streamId }
                    .toSet()

                // The order is fixed: Favorite, then Continuă vizionarea, then Adăugate recent.
                // The first two appear only when they would not be empty, while Adăugate recent is
                // always added.
                val virtualCategories = buildList {
                    if (allFavoriteIds.isNotEmpty())
                        add(XtreamSeriesCategory("__favorites__", "Favorite", 0))
                    if (allProgressIds.isNotEmpty())
                        add(XtreamSeriesCategory("__continue_watching__", "Continuă vizionarea", 0))
                    add(XtreamSeriesCategory("__recently_added__", "Adăugate recent", 0))
                }
                val categories = virtualCategories + cats

                // A missing or non-numeric `lastModified` counts as 0, so those series sink to the
                // end. For example "1700", null and "abc" sort as 1700, 0, 0. The sort is stable,
                // so the two zeros keep the provider's order.
                val recentlyAdded = all
                    .sortedByDescending { it.lastModified?.toLongOrNull() ?: 0L }
                    .take(RECENTLY_ADDED_COUNT)

                _uiState.value = _uiState.value.copy(
                    isLoading          = false,
                    categories         = categories,
                    seriesList         = all,
                    selectedCategoryId = CAT_RECENTLY_ADDED,
                    streamProgress     = progressMap,
                    categoryStreams    = recentlyAdded,
                )
            } catch (e: CancellationException) {
                // Cancellation from `cancel()` is rethrown, so it ends the coroutine instead of
                // showing up as an error message.
                throw e
            } catch (e: Exception) {
                // On failure only the loading flag and error change, so previously loaded
                // categories and lists stay on screen.
                _uiState.value = _uiState.value.copy(isLoading = false, error = e.message)
            }
        }
    }

    /** Revine la categoria „Adăugate recent”, golește căutarea și închide serialul selectat. */
    fun resetToRecent() {
        val all = _uiState.value.seriesList
        // Before the first successful load there is nothing to show, and the state is left as it
        // is, search text included.
        if (all.isEmpty()) return
        val recentlyAdded = all
            .sortedByDescending { it.lastModified?.toLongOrNull() ?: 0L }
            .take(RECENTLY_ADDED_COUNT)
        _uiState.value = _uiState.value.copy(
            selectedCategoryId = CAT_RECENTLY_ADDED,
            categoryStreams    = recentlyAdded,
            searchQuery        = "",
            selectedSeries     = null,
            seriesInfo         = null,
        )
    }

    /** Reîncarcă streamProgress + episodeProgress + continueWatchingEpisode + categoriile virtuale din DB. */
    fun refreshProgress() {
        // Only the pills and `streamProgress` are rebuilt here; `selectedCategoryId` and
        // `categoryStreams` stay, so the list on screen is not recomputed.
        scope.launch {
            val progressMap        = watchProgressRepository.getAllProgressMap("series")
            val allProgressIds     = watchProgressRepository.getContinueWatching("series")
                .map { it.streamId }
                .toSet()
            val allFavoriteIds     = favoritesRepository.getFavorites("series").map { it.streamId }.toSet()
            val virtualCategories  = buildList {
                if (allFavoriteIds.isNotEmpty())
                    add(XtreamSeriesCategory("__favorites__", "Favorite", 0))
                if (allProgressIds.isNotEmpty())
                    add(XtreamSeriesCategory("__continue_watching__", "Continuă vizionarea", 0))
                add(XtreamSeriesCategory("__recently_added__", "Adăugate recent", 0))
            }
            // The old virtual entries are stripped before the new ones are prepended, so pills do
            // not repeat and a pill whose source became empty disappears.
            val realCategories = _uiState.value.categories.filter {
                it.categoryId != "__recently_added__" &&
                it.categoryId != "__continue_watching__" &&
                it.categoryId != "__favorites__"
            }
            _uiState.value = _uiState.value.copy(
                categories    = virtualCategories + realCategories,
                streamProgress = progressMap,
            )
            // This runs after the state update in the same coroutine, so episode progress is
            // refreshed last.
            refreshEpisodeProgressInternal()
        }
    }

    /** Actualizează episodeProgress + continueWatchingEpisode pe state-ul curent cu datele din seriesInfo curent. */
    private suspend fun refreshEpisodeProgressInternal() {
        val info = _uiState.value.seriesInfo ?: return
        // Episodes from every season are merged, so the continue-watching episode can lie outside
        // the selected season.
        val allEpisodes = info.episodes.values.flatten()
        val episodeIds  = allEpisodes.mapNotNull { it.id }
        // With no episode ids the previous episode progress is left in place. `selectSeries` has
        // already reset it to empty.
        if (episodeIds.isEmpty()) return
        val epProgress  = watchProgressRepository.getEpisodeProgressMap(episodeIds)
        val lastEp      = watchProgressRepository.getLastEpisodeInProgress(episodeIds)
        // The repository record is mapped back to the loaded episode object. If no loaded episode
        // has that id, the result is null.
        val lastEpisode = lastEp?.let { item -> allEpisodes.find { it.id == item.streamId } }
        _uiState.value = _uiState.value.copy(
            episodeProgress       = epProgress,
            continueWatchingEpisode = lastEpisode,
        )
    }

    /**
     * Runs synchronously on the caller's thread, including the repository reads for the Favorite
     * and Continuă vizionarea cases.
     */
    fun selectCategory(categoryId: String) {
        val all = _uiState.value.seriesList
        val streams = when (categoryId) {
            CAT_FAVORITES -> {
                val favIds = favoritesRepository.getFavorites("series").map { it.streamId }.toSet()
                all.filter { it.seriesId in favIds }
            }
            CAT_RECENTLY_ADDED  -> all.sortedByDescending { it.lastModified?.toLongOrNull() ?: 0L }.take(RECENTLY_ADDED_COUNT)
            CAT_CONTINUE -> {
                val progressItems = watchProgressRepository.getContinueWatching("series")
                val allById       = all.associateBy { it.seriesId ?: "" }
                // Series with progress are ordered by saved position, largest first. Records whose
                // id matches no loaded series are dropped by `mapNotNull`.
                progressItems.sortedByDescending { it.positionMs }.mapNotNull { allById[it.streamId] }
            }
            else                -> all.filter { it.categoryId == categoryId }.shuffled()
        }
        // Changing category clears the search and closes any open series, so the new list is what
        // `getFilteredSeries` returns.
        _uiState.value = _uiState.value.copy(
            selectedCategoryId = categoryId,
            categoryStreams = streams,
            searchQuery = "",
            selectedSeries = null,
            seriesInfo = null,
        )
    }

    fun setSearchQuery(q: String) { _uiState.value = _uiState.value.copy(searchQuery = q) }

    /**
     * The state is reset synchronously before the fetch, so the new series shows at once with no
     * leftover episodes from the previous one.
     */
    fun selectSeries(series: XtreamSeriesStream) {
        _uiState.value = _uiState.value.copy(
            selectedSeries  = series,
            // A series without an id loads nothing, so it does not show as loading.
            loadingInfo     = series.seriesId != null,
            selectedSeason  = 1,
            selectedEpisode = null,
            episodeProgress = emptyMap(),
            seriesInfo      = null,
            continueWatchingEpisode = null,
        )
        scope.launch {
            val seriesId = series.seriesId ?: return@launch
            val info         = seriesRepository.getSeriesInfo(seriesId)
            // Info that arrives after another series was selected is dropped.
            if (_uiState.value.selectedSeries?.seriesId != seriesId) return@launch
            // The first season is the smallest numeric season key. For keys "0", "2" and "10" this
            // gives 0. Non-numeric keys are ignored, and with no numeric key or null info it falls
            // back to 1.
            val firstSeason = info?.episodes?.keys?.mapNotNull { it.toIntOrNull() }?.minOrNull() ?: 1
            _uiState.value = _uiState.value.copy(
                seriesInfo    = info,
                loadingInfo   = false,
                selectedSeason = firstSeason,
            )
            // Called after `seriesInfo` is stored, because the helper reads it from the state.
            refreshEpisodeProgressInternal()
        }
    }

    fun selectSeason(season: Int) {
        // The selected episode is cleared because it belongs to the previous season.
        _uiState.value = _uiState.value.copy(selectedSeason = season, selectedEpisode = null)
    }

    fun selectEpisode(episode: XtreamSeriesEpisode) {
        _uiState.value = _uiState.value.copy(selectedEpisode = episode)
    }

    /**
     * A non-blank query searches the whole `seriesList`, not just the current category. It is
     * trimmed and case-insensitive, so "  lost " matches "Lost Girl". Series without a name never
     * match.
     */
    fun getFilteredSeries(): List<XtreamSeriesStream> = with(_uiState.value) {
        if (searchQuery.isNotBlank()) seriesList.filter { it.name?.contains(searchQuery.trim(), ignoreCase = true) == true }
        else categoryStreams
    }

    fun getEpisodesForSeason(): List<XtreamSeriesEpisode> {
        val state = _uiState.value
        val info = state.seriesInfo ?: return emptyList()
        // Seasons are looked up by the number's string form, so season 1 reads key "1". Episodes
        // without a number sort after all numbered ones.
        return info.episodes?.get(state.selectedSeason.toString())?.sortedBy { it.episodeNum ?: Int.MAX_VALUE } ?: emptyList()
    }

    /**
     * Returns an empty string when no episode is selected or it has no id. A missing container
     * extension becomes "mkv".
     */
    fun buildEpisodeUrl(): String {
        val state   = _uiState.value
        val episode  = state.selectedEpisode ?: return ""
        val ext      = episode.containerExtension ?: "mkv"
        val episodeId = episode.id ?: return ""
        return seriesRepository.buildEpisodeUrl(episodeId, ext)
    }

    /**
     * Returnează (episodeId, displayName, streamUrl) pentru episodul care urmează
     * după afterEpisodeId în sezonul selectat. Null dacă nu există sau nu e în listă.
     */
    fun findNextEpisodeInfo(afterEpisodeId: String): Triple<String, String, String>? {
        val state = _uiState.value
        val season = state.selectedSeason
        val info   = state.seriesInfo ?: return null
        val episodes = info.episodes?.get(season.toString()) ?: return null
        // Uses the same ordering as `getEpisodesForSeason`, so "next" means the next card shown.
        val sorted   = episodes.sortedBy { it.episodeNum ?: Int.MAX_VALUE }
        val idx      = sorted.indexOfFirst { it.id == afterEpisodeId }
        // Stops at the end of the season instead of moving on to the next one. With sorted ids a,
        // b, c: after "b" idx is 1 and c is returned; after "c" idx is 2, which equals size-1, so
        // the result is null.
        if (idx < 0 || idx >= sorted.size - 1) return null
        val next      = sorted[idx + 1]
        val nextId    = next.id ?: return null
        val streamUrl = seriesRepository.buildEpisodeUrl(nextId, next.containerExtension ?: "mkv")
        val seriesName = state.selectedSeries?.name.orEmpty()
        // A blank or missing title is replaced by "Episod" plus the episode number. The display
        // name then reads "Series — Title".
        val nextTitle  = next.title?.takeIf { it.isNotBlank() } ?: "Episod ${next.episodeNum}"
        return Triple(nextId, "$seriesName — $nextTitle", streamUrl)
    }

    // ── Watch progress ─────────────────────────────────────────────────────────

    fun getSavedPosition(seriesId: String): Long {
        // Reads the series-level record (type "series"), not an episode's, and gives 0 when none
        // is saved.
        return watchProgressRepository.get(seriesId, "series")?.positionMs ?: 0L
    }

    // ── Favorites ─────────────────────────────────────────────────────────────

    fun isFavorite(seriesId: String): Boolean =
        favoritesRepository.isFavorite(seriesId, "series")

    /**
     * A series without an id returns false and never reaches the repository. Otherwise the
     * returned flag tells whether the series was added.
     */
    fun toggleFavorite(series: XtreamSeriesStream): Boolean {
        val seriesId = series.seriesId ?: return false
        val added = favoritesRepository.toggleFavorite(
            streamId = seriesId,
            name     = series.name.orEmpty(),
            streamUrl = null,
            iconUrl  = series.cover,
            type     = "series",
        )
        // Add the "Favorite" category pill into state if not already present
        val cats = _uiState.value.categories
        // The pill is inserted at once so the UI shows it before the asynchronous
        // `refreshProgress` rebuilds the list. Removing the last favorite relies on that rebuild
        // to hide the pill.
        if (added && cats.none { it.categoryId == CAT_FAVORITES }) {
            _uiState.value = _uiState.value.copy(
                categories = listOf(XtreamSeriesCategory(CAT_FAVORITES, "Favorite", 0)) + cats
            )
        }
        refreshProgress()
        return added
    }

    // ── Manual mark watched / unwatched ───────────────────────────────────────

    fun isWatched(seriesId: String): Boolean {
        val item = watchProgressRepository.get(seriesId, "series") ?: return false
        // Uses the same 0.95 threshold as `toggleEpisodeWatched`.
        return item.fraction >= 0.95f
    }

    fun markAsWatched(seriesId: String) {
        // Marks the series as finished by storing equal position and duration. The refresh then
        // updates the progress map and the Continuă vizionarea pill.
        watchProgressRepository.save(seriesId, "series",
            positionMs = 100_000L, durationMs = 100_000L)
        refreshProgress()
    }

    fun markAsUnwatched(seriesId: String) {
        watchProgressRepository.delete(seriesId, "series")
        refreshProgress()
    }

    // ── Episode-level progress ────────────────────────────────────────────────

    /** Returnează fracția de progres pentru un episod [0.0, 1.0]. */
    fun getEpisodeProgressFraction(episodeId: String): Float =
        _uiState.value.episodeProgress[episodeId] ?: 0f

    fun getEpisodePositionMs(episodeId: String): Long =
        watchProgressRepository.get(episodeId, "episode")?.positionMs ?: 0L

    fun markEpisodeAsWatched(episodeId: String) {
        // The save runs on the caller's thread before the launch, so the refresh that follows
        // reads the new record. Only the episode-level state is refreshed here.
        watchProgressRepository.save(episodeId, "episode",
            positionMs = 100_000L, durationMs = 100_000L)
        scope.launch { refreshEpisodeProgressInternal() }
    }

    fun markEpisodeAsUnwatched(episodeId: String) {
        watchProgressRepository.delete(episodeId, "episode")
        scope.launch { refreshEpisodeProgressInternal() }
    }

    /** No saved position → [ResumeUnavailable] (play at once); otherwise [ResumeAvailable] (ask where to start). */
    fun prepareEpisodePlayback(episode: XtreamSeriesEpisode, onResult: (SeriesEpisodePlayAvailability) -> Unit) {
        // `onResult` is called synchronously on the caller's thread before this method returns.
        // Any position above 0 counts as resumable.
        val positionMs = getEpisodePositionMs(episode.id ?: "")
        onResult(if (positionMs > 0) ResumeAvailable(positionMs) else ResumeUnavailable)
    }

    /** The watched toggle of an episode card: a watched episode (95% or more) becomes unwatched, any other watched. */
    fun toggleEpisodeWatched(episodeId: String, progress: Float) {
        // `progress` comes from the caller, not from the state, so a stale card value decides the
        // direction of the toggle.
        if (progress >= 0.95f) markEpisodeAsUnwatched(episodeId) else markEpisodeAsWatched(episodeId)
    }

    /**
     * Only the running jobs are cancelled; the scope's `SupervisorJob` stays active, so later
     * `load` or select calls still launch.
     */
    fun cancel() { scope.coroutineContext.cancelChildren() }
}
