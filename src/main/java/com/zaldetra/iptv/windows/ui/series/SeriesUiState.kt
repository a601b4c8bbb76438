/*
 * Holds, as one immutable value, what the series screen shows: categories and their series, the
 * search text, the chosen series with its info, season and episode, and watch progress keyed by
 * string.
 */
package com.zaldetra.iptv.windows.ui.series

import com.zaldetra.iptv.windows.data.model.XtreamSeriesCategory
import com.zaldetra.iptv.windows.data.model.XtreamSeriesEpisode
import com.zaldetra.iptv.windows.data.model.XtreamSeriesInfoResponse
import com.zaldetra.iptv.windows.data.model.XtreamSeriesStream

/**
 * Every field has a default, so SeriesUiState() is the empty start: not loading, no error, empty
 * lists and maps, blank search, season 1; as a data class, changes come through copy.
 */
data class SeriesUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val categories: List<XtreamSeriesCategory> = emptyList(),
    val seriesList: List<XtreamSeriesStream> = emptyList(),
    val selectedCategoryId: String? = null,
    val searchQuery: String = "",
    // Selected series details
    val selectedSeries: XtreamSeriesStream? = null,
    val seriesInfo: XtreamSeriesInfoResponse? = null,
    val loadingInfo: Boolean = false,
    val selectedSeason: Int = 1,
    // Selected episode
    val selectedEpisode: XtreamSeriesEpisode? = null,
    // Streams of the selected category
    val categoryStreams: List<XtreamSeriesStream> = emptyList(),
    // Continue watching
    val streamProgress: Map<String, Float> = emptyMap(),
    val episodeProgress: Map<String, Float> = emptyMap(),
    val continueWatchingEpisode: XtreamSeriesEpisode? = null,
)
