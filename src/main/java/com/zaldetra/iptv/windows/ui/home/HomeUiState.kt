/*
 * Holds one immutable snapshot of the home screen: loading flags, hero items, recent and resume
 * lists for movies and series, live categories and channels. Its defaults describe the state
 * before any data arrives.
 */
package com.zaldetra.iptv.windows.ui.home

import com.zaldetra.iptv.windows.data.model.XtreamLiveStream
import com.zaldetra.iptv.windows.data.model.XtreamSeriesStream
import com.zaldetra.iptv.windows.data.model.XtreamVodStream

/**
 * Being a data class, updates come through copy(). By default both loading flags are true and
 * every list and map is empty, so selectedLiveCat 0 points at no tab until liveCategories is
 * filled.
 */
data class HomeUiState(
    val isMoviesLoading: Boolean = true,
    val heroItems: List<HomeHeroItem> = emptyList(),
    val recentMovies: List<XtreamVodStream> = emptyList(),
    val recentSeries: List<XtreamSeriesStream> = emptyList(),
    val resumeMovies: List<XtreamVodStream> = emptyList(),
    val resumeSeries: List<XtreamSeriesStream> = emptyList(),
    val resumeProgressMovies: Map<String, Float> = emptyMap(),
    val resumeProgressSeries: Map<String, Float> = emptyMap(),
    val liveCategories: List<HomeLiveCatTab> = emptyList(),
    val selectedLiveCat: Int = 0,
    val liveChannels: List<XtreamLiveStream> = emptyList(),
    val isLiveLoading: Boolean = true
)
