/*
 * Draws one poster card for a lazy list slot: it reads the series at the index and sizes the card
 * from the stored width and height in dp.
 */
package com.zaldetra.iptv.windows.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.zaldetra.iptv.windows.data.model.XtreamSeriesStream

internal class SeriesPosterItem(
    private val items: List<Any>,
    private val posterWidth: Float,
    private val posterHeight: Float,
    private val onSeriesDetails: (XtreamSeriesStream) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the item at this index is not an XtreamSeriesStream.
        val s = items[index] as XtreamSeriesStream
        // A null name shows an empty title, and the click handler is rebuilt only when the
        // callback or the series changes.
        PosterCard(
            title = s.name.orEmpty(),
            imageUrl = s.cover,
            width = posterWidth.dp,
            height = posterHeight.dp,
            onClick = remember(onSeriesDetails, s) { RecentSeriesClick(onSeriesDetails, s) }
        )
    }
}
