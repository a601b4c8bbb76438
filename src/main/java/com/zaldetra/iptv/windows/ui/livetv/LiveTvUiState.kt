/*
 * Immutable snapshot of the live TV screen: loading and error status, category and stream lists,
 * the chosen category and stream with its EPG entries, the search text and the favorite flag.
 */
package com.zaldetra.iptv.windows.ui.livetv

import com.zaldetra.iptv.windows.data.model.XtreamEpgEntry
import com.zaldetra.iptv.windows.data.model.XtreamLiveCategory
import com.zaldetra.iptv.windows.data.model.XtreamLiveStream

/**
 * The defaults describe an idle, empty screen with nothing selected; since every field is val, an
 * update means building a new instance, for example with the data class copy().
 */
data class LiveTvUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val categories: List<XtreamLiveCategory> = emptyList(),
    val streams: List<XtreamLiveStream> = emptyList(),
    val selectedCategoryId: String? = null,
    val selectedStream: XtreamLiveStream? = null,
    val epgEntries: List<XtreamEpgEntry> = emptyList(),
    val searchQuery: String = "",
    val isFavorite: Boolean = false,
)
