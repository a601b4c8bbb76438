/*
 * Wraps a fixed series as a no-argument callback that selects it in the view model when invoked.
 */
package com.zaldetra.iptv.windows.ui.series

import com.zaldetra.iptv.windows.data.model.XtreamSeriesStream

internal class SeriesGridSelectAction(
    private val viewModel: SeriesViewModel,
    private val stream: XtreamSeriesStream,
) : () -> Unit {
    override fun invoke() {
        viewModel.selectSeries(stream)
    }
}
