/*
 * Draws one series poster with a resume bar in a lazy list slot. The index picks a series from the
 * list, and its name and cover fill a PosterCard. Its progress is read from the shared HomeUiState
 * map by series id.
 */
package com.zaldetra.iptv.windows.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import com.zaldetra.iptv.windows.data.model.XtreamSeriesStream

internal class SeriesItemWithProgress(
    private val items: List<XtreamSeriesStream>,
    private val posterWidth: Dp,
    private val posterHeight: Dp,
    private val state: HomeUiState,
    private val onSeriesDetails: (XtreamSeriesStream) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val series = items[index]
        // A series with no entry in resumeProgressSeries shows progress 0f. The ResumeSeriesClick
        // handler is remembered per callback and series.
        PosterCard(
            title = series.name ?: "",
            imageUrl = series.cover,
            width = posterWidth,
            height = posterHeight,
            progress = state.resumeProgressSeries[series.seriesId] ?: 0f,
            onClick = remember(onSeriesDetails, series) { ResumeSeriesClick(onSeriesDetails, series) },
        )
    }
}
