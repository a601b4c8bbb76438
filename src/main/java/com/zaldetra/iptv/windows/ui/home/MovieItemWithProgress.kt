/*
 * Draws one movie poster with a resume bar in a lazy list slot. The index picks a movie from the
 * list, and its name and icon fill a PosterCard. Its progress is read from the shared HomeUiState
 * map by stream id.
 */
package com.zaldetra.iptv.windows.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import com.zaldetra.iptv.windows.data.model.XtreamVodStream

internal class MovieItemWithProgress(
    private val items: List<XtreamVodStream>,
    private val posterWidth: Dp,
    private val posterHeight: Dp,
    private val state: HomeUiState,
    private val onMovieDetails: (XtreamVodStream) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val movie = items[index]
        // A movie with no entry in resumeProgressMovies shows progress 0f. The ResumeMovieClick
        // handler is remembered per callback and movie.
        PosterCard(
            title = movie.name ?: "",
            imageUrl = movie.streamIcon,
            width = posterWidth,
            height = posterHeight,
            progress = state.resumeProgressMovies[movie.streamId] ?: 0f,
            onClick = remember(onMovieDetails, movie) { ResumeMovieClick(onMovieDetails, movie) },
        )
    }
}
