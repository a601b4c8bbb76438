/*
 * Renders one entry of a lazy list. The index picks a stream from items, and SimilarCard draws
 * that stream with a click action built from it and the view model.
 */
package com.zaldetra.iptv.windows.ui.movies

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zaldetra.iptv.windows.data.model.XtreamVodStream

/**
 * MovieDetailPanelItemContent.kt
 *
 * Item content for the similar movies list in the movie detail panel.
 */
internal class MovieDetailPanelItemContent(
    private val items: List<XtreamVodStream>,
    private val viewModel: MoviesViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val sim = items[index]
        // Keyed on both viewModel and sim, so recomposition keeps the same action instance until
        // either one changes.
        val onClick = remember(viewModel, sim) { SelectMovieAction(viewModel, sim) }
        SimilarCard(sim, onClick)
    }
}
