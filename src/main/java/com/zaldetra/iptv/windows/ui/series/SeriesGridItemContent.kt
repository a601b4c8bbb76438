/*
 * Renders one cell of a series poster grid by index: it reads the entry's name, cover, favorite
 * flag and resume progress, then passes them to PosterCard with tap and long-press callbacks built
 * from SeriesGridSelectAction and SeriesGridFavoriteAction.
 */
package com.zaldetra.iptv.windows.ui.series

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.zaldetra.iptv.windows.data.model.XtreamSeriesStream

internal class SeriesGridItemContent(
    private val items: List<XtreamSeriesStream>,
    private val cardWidth: Dp,
    private val cardHeight: Dp,
    private val viewModel: SeriesViewModel,
    private val uiState: SeriesUiState
) {

    @Composable
    private fun onSeriesClick(
        series: XtreamSeriesStream,
    ): () -> Unit {
        return remember(viewModel, series) { SeriesGridSelectAction(viewModel, series) }
    }

    @Composable
    private fun onSeriesLongClick(
        series: XtreamSeriesStream,
    ): () -> Unit {
        return remember(viewModel, series) { SeriesGridFavoriteAction(viewModel, series) }
    }

    @Composable
    operator fun
           /**
            * Declared as an operator extension on LazyGridItemScope, so an instance is called like
            * a function with an index from inside a lazy grid item lambda.
            */
           LazyGridItemScope.invoke(
               index: Int,
    ) {
        // The index must lie within items; an out-of-range value throws IndexOutOfBoundsException.
        val item = items[index]
        val name = item.name ?: ""
        val cover = item.cover
        // A null seriesId becomes an empty string, which is then the key for both the favorite
        // check and the progress lookup.
        val seriesId = item.seriesId ?: ""
        val isFav = viewModel.isFavorite(seriesId)
        // Entries missing from streamProgress show 0f progress.
        val progress = uiState.streamProgress[seriesId] ?: 0f

        Box(
            modifier = Modifier,
            contentAlignment = Alignment.TopCenter,
        ) {
            // Callbacks are remembered per view model and series entry
            val onClick = onSeriesClick(series = item)
            val onLongClick = onSeriesLongClick(series = item)

            PosterCard(
                name = name,
                cover = cover,
                cardWidth = cardWidth,
                cardHeight = cardHeight,
                isFavorite = isFav,
                resumeProgress = progress,
                onClick = onClick,
                onLongClick = onLongClick,
            )
        }
    }
}
