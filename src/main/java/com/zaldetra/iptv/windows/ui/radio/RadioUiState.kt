/*
 * Holds the radio screen's station list, loading flag and optional error message.
 */
package com.zaldetra.iptv.windows.ui.radio

import com.zaldetra.iptv.windows.data.model.XtreamLiveStream

data class RadioUiState(
    val stations: List<XtreamLiveStream> = emptyList(),
    val isLoading: Boolean = true,
    val error: String? = null,
)
