/*
 * Immutable state for the movies screen: loaded VOD categories and streams, the chosen category
 * and search text, the selected movie with its fetched details, and per-movie progress.
 */
package com.zaldetra.iptv.windows.ui.movies

import com.zaldetra.iptv.windows.data.model.XtreamVodCategory
import com.zaldetra.iptv.windows.data.model.XtreamVodInfo
import com.zaldetra.iptv.windows.data.model.XtreamVodStream

/**
 * Every field has a default, so the no-argument instance is the empty starting state.
 */
data class MoviesUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val categories: List<XtreamVodCategory> = emptyList(),
    val streams: List<XtreamVodStream> = emptyList(),
    val selectedCategoryId: String? = null,
    val searchQuery: String = "",
    val selectedMovie: XtreamVodStream? = null,
    val movieInfo: XtreamVodInfo? = null,
    val loadingInfo: Boolean = false,
    /** Filmele filtrate pe categoria selectată */
    val categoryStreams: List<XtreamVodStream> = emptyList(),
    /** Progresul watch per movieId */
    val streamProgress: Map<String, Float> = emptyMap(),
)
