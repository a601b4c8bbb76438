/*
 * HomeViewModel keeps the home screen in one StateFlow of HomeUiState and fills it from the movie,
 * series, live and watch-progress repositories. Construction starts loadData and loadResumeItems
 * at once. loadData runs three sibling jobs, for hero and recent movies, recent series, and live
 * tabs with their first channels, and each writes only its own fields. reload, refreshResumeItems
 * and selectLiveTvCategory rerun parts of this later. All work shares one scope, so cancel is
 * meant to be the last call.
 */
package com.zaldetra.iptv.windows.ui.home

import com.zaldetra.iptv.windows.data.repository.LiveRepository
import com.zaldetra.iptv.windows.data.repository.MoviesRepository
import com.zaldetra.iptv.windows.data.repository.SeriesRepository
import com.zaldetra.iptv.windows.data.repository.WatchProgressRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeViewModel(
    private val moviesRepository: MoviesRepository,
    private val seriesRepository: SeriesRepository,
    private val liveRepository: LiveRepository,
    private val watchProgressRepository: WatchProgressRepository
) {
    /**
     * The SupervisorJob keeps one failing child from cancelling its siblings or the scope.
     * Launches with no dispatcher of their own run on Main.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Every write goes through update, which applies its lambda atomically. Coroutines on IO and
     * Main can therefore change different fields without losing each other's changes.
     */
    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    init {
        loadData()
        loadResumeItems()
    }

    fun refreshResumeItems() = loadResumeItems()

    /**
     * Jobs started earlier are not cancelled, so old and new results can arrive in either order,
     * and the last update wins.
     */
    fun reload() {
        loadData()
        loadResumeItems()
    }

    fun selectLiveTvCategory(idx: Int, catId: String) {
        // The tab index changes immediately. The channels follow once the fetch succeeds, and a
        // failure empties them. A fetch that ends after another tab was picked changes nothing.
        _state.update { it.copy(selectedLiveCat = idx) }
        scope.launch {
            try {
                // The full live stream list is fetched on every tab change and filtered locally by
                // category id.
                val streams = withContext(Dispatchers.IO) { liveRepository.getStreams() }
                val filtered = streams.filter { it.categoryId == catId }
                _state.update { if (it.selectedLiveCat == idx) it.copy(liveChannels = filtered) else it }
            } catch (_: Exception) {
                _state.update { if (it.selectedLiveCat == idx) it.copy(liveChannels = emptyList()) else it }
            }
        }
    }

    fun cancel() = scope.cancel()

    fun loadResumeItems() {
        // The whole block, state updates included, runs on IO.
        scope.launch(Dispatchers.IO) {
            try {
                // Each row is capped at 20 progress entries before lookup. A row can come out
                // shorter when an entry has no catalog match.
                val movieProgress = watchProgressRepository.getContinueWatching("movie").take(20)
                val seriesProgress = watchProgressRepository.getContinueWatching("series").take(20)
                // With nothing in progress the rows are emptied without fetching both full
                // catalogs.
                if (movieProgress.isEmpty() && seriesProgress.isEmpty()) {
                    _state.update { it.copy(resumeMovies = emptyList(), resumeSeries = emptyList()) }
                    return@launch
                }

                val allMovies = moviesRepository.getStreams()
                val allSeries = seriesRepository.getSeries()

                val movieById = allMovies.associateBy { it.streamId }
                val seriesById = allSeries.associateBy { it.seriesId }

                // mapNotNull keeps the order in which the progress entries were returned and drops
                // ids missing from the catalog. Series progress streamIds are matched against
                // seriesId.
                val resumeMovies = movieProgress.mapNotNull { p -> movieById[p.streamId] }
                val resumeSeries = seriesProgress.mapNotNull { p -> seriesById[p.streamId] }
                // If one streamId appears twice, associate keeps the later fraction.
                val mFrac = movieProgress.associate { it.streamId to it.fraction }
                val sFrac = seriesProgress.associate { it.streamId to it.fraction }

                _state.update { it.copy(
                    resumeMovies = resumeMovies,
                    resumeSeries = resumeSeries,
                    resumeProgressMovies = mFrac,
                    resumeProgressSeries = sFrac
                )}
            } catch (_: Exception) { }
        }
    }

    private fun loadData() {
        scope.launch {
            // Load movies for hero — sorted by added desc, take 5
            launch {
                try {
                    val streams = withContext(Dispatchers.IO) { moviesRepository.getStreams() }
                    // A null or non-numeric added value counts as 0 and sorts last. For example,
                    // "1700" sorts before "abc".
                    val sorted = streams.sortedByDescending { it.added?.toLongOrNull() ?: 0L }
                    val top5 = sorted.take(5)
                    // Show immediately with icons
                    val initial = top5.map { HomeHeroItem(it, it.streamIcon, rating = it.rating) }
                    // The hero shows icons right away, so the screen doesn't wait for the five
                    // info calls. recentMovies comes from the same sorted list.
                    _state.update { it.copy(isMoviesLoading = false, heroItems = initial, recentMovies = sorted.take(20)) }
                    // Enrich with VOD info in parallel
                    val enriched = coroutineScope {
                        // The info calls run concurrently. Each one catches its own failure, so
                        // awaitAll always returns one item per movie and falls back to the icon
                        // when a call fails.
                        top5.map { movie ->
                            async {
                                val streamId = movie.streamId
                                if (streamId != null) {
                                    try {
                                        val vodInfo = withContext(Dispatchers.IO) {
                                            moviesRepository.getVodInfo(streamId)
                                        }
                                        val info = vodInfo?.info
                                        // The backdrop takes the first backdropPath, then
                                        // movieImage, then coverBig, then the stream icon. The
                                        // year is the first four-digit token starting with 19 or
                                        // 20. For "2019-05-03" that is "2019", and for
                                        // "03/05/1999" it is "1999".
                                        HomeHeroItem(
                                            stream = movie,
                                            backdropUrl = info?.backdropPath?.firstOrNull()
                                                ?: info?.movieImage ?: info?.coverBig ?: movie.streamIcon,
                                            genre = info?.genre,
                                            releaseYear = info?.releaseDate?.split(" ", "-", "/", ".", ",")
                                                ?.firstOrNull { it.length == 4 && it.all(Char::isDigit)
                                                    && (it.startsWith("19") || it.startsWith("20")) },
                                            plot = info?.plot ?: info?.description,
                                            rating = info?.rating ?: movie.rating,
                                            duration = info?.duration
                                        )
                                    } catch (_: Exception) {
                                        HomeHeroItem(movie, movie.streamIcon, rating = movie.rating)
                                    }
                                } else {
                                    HomeHeroItem(movie, movie.streamIcon, rating = movie.rating)
                                }
                            }
                        }.awaitAll()
                    }
                    // This replaces the whole hero list with the enriched items.
                    _state.update { it.copy(heroItems = enriched) }
                } catch (_: Exception) {
                    // A failure clears the loading flag and leaves any hero items already shown.
                    _state.update { it.copy(isMoviesLoading = false) }
                }
            }

            // Load recent series
            launch {
                try {
                    val series = withContext(Dispatchers.IO) { seriesRepository.getSeries() }
                    // lastModified is parsed the same way, with missing or non-numeric values
                    // counting as 0.
                    val sorted = series.sortedByDescending { it.lastModified?.toLongOrNull() ?: 0L }
                    _state.update { it.copy(recentSeries = sorted.take(20)) }
                } catch (_: Exception) { }
            }

            // Load live Romanian categories
            launch {
                try {
                    val allCats = withContext(Dispatchers.IO) { liveRepository.getCategories() }
                    // The match is contains and ignores case, so "ROMANIA-" may appear anywhere in
                    // the name.
                    val romCats = allCats.filter { it.categoryName.contains("ROMANIA-", ignoreCase = true) }
                    // For example, "ROMANIA- Show TV" loses its prefix, is trimmed to "Show TV",
                    // and is shown as "Sport TV".
                    val tabs = romCats.map { cat ->
                        val display = cat.categoryName
                            .replace("ROMANIA-", "", ignoreCase = true).trim()
                            .replace("Show", "Sport", ignoreCase = true)
                        HomeLiveCatTab(cat.categoryId, display)
                    }
                    // Loading ends as soon as the tabs are known, before any channels arrive.
                    _state.update { it.copy(liveCategories = tabs, isLiveLoading = false) }
                    // With no matching category there are no tabs, and liveChannels stays as it
                    // was.
                    val firstCat = tabs.firstOrNull()
                    if (firstCat != null) {
                        val streams = withContext(Dispatchers.IO) { liveRepository.getStreams() }
                        val filtered = streams.filter { it.categoryId == firstCat.categoryId }
                        // Tab 0's channels, unless another tab was picked meanwhile.
                        _state.update { it.copy(liveChannels = if (it.selectedLiveCat == 0) filtered else it.liveChannels, isLiveLoading = false) }
                    } else {
                        _state.update { it.copy(isLiveLoading = false) }
                    }
                } catch (_: Exception) {
                    // If the categories or streams fail, the tabs and channels keep their previous
                    // values.
                    _state.update { it.copy(isLiveLoading = false) }
                }
            }
        }
    }
}
