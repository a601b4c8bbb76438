/*
 * Wraps a fixed series as a no-argument callback that toggles its favorite state through the view
 * model.
 */
package com.zaldetra.iptv.windows.ui.series

import com.zaldetra.iptv.windows.data.model.XtreamSeriesStream

internal class SeriesGridFavoriteAction(
    private val viewModel: SeriesViewModel,
    private val stream: XtreamSeriesStream,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleFavorite(stream)
    }
}
