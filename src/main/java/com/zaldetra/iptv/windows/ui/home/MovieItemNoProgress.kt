/*
 * Draws one movie poster in a lazy list slot, with no progress bar. The index picks a movie from
 * the list, and its name (empty text if null) and icon fill a PosterCard sized by the stored
 * dimensions.
 */
package com.zaldetra.iptv.windows.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import com.zaldetra.iptv.windows.data.model.XtreamVodStream

internal class MovieItemNoProgress(
    private val items: List<XtreamVodStream>,
    private val posterWidth: Dp,
    private val posterHeight: Dp,
    private val onMovieDetails: (XtreamVodStream) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val movie = items[index]
        // The click handler is remembered per callback and movie, so recompositions with the same
        // pair reuse one RecentMovieClick object.
        PosterCard(
            title = movie.name ?: "",
            imageUrl = movie.streamIcon,
            width = posterWidth,
            height = posterHeight,
            onClick = remember(onMovieDetails, movie) { RecentMovieClick(onMovieDetails, movie) },
        )
    }
}
