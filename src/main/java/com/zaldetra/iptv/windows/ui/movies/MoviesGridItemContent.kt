/*
 * Draws one movie poster for a lazy grid cell. The grid index selects a stream from items.
 * PosterCard receives that stream's fields, its favorite status from the view model and its watch
 * progress from uiState, inside a top-centered Box. The card width and height are stored as plain
 * floats and converted to dp here.
 */
package com.zaldetra.iptv.windows.ui.movies

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.zaldetra.iptv.windows.data.model.XtreamVodStream

internal class MoviesGridItemContent(
    private val items: List<XtreamVodStream>,
    private val cardWidth: Float,
    private val cardHeight: Float,
    private val viewModel: MoviesViewModel,
    private val uiState: MoviesUiState,
) {
    @Composable
    operator fun invoke(gridItemScope: LazyGridItemScope, gridIndex: Int) {
        val movie = items[gridIndex]
        Box(contentAlignment = Alignment.TopCenter) {
            // A null name shows as an empty title, and a stream with no progress entry shows 0f.
            // Both click lambdas are remembered per viewModel and movie, so recomposition reuses
            // them.
            PosterCard(
                title = movie.name ?: "",
                imageUrl = movie.streamIcon,
                rating = movie.rating,
                cardWidth = cardWidth.dp,
                cardHeight = cardHeight.dp,
                isFavorite = viewModel.isFavorite(movie.streamId ?: ""),
                progress = uiState.streamProgress[movie.streamId ?: ""] ?: 0f,
                onToggleFavorite = remember(viewModel, movie) { { viewModel.toggleFavorite(movie) } },
                onClick = remember(viewModel, movie) { { viewModel.selectMovie(movie) } },
            )
        }
    }
}
