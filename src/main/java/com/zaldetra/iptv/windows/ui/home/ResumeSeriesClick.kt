/*
 * A click handler object that passes its stored series to the details callback when it is invoked.
 */
package com.zaldetra.iptv.windows.ui.home

import com.zaldetra.iptv.windows.data.model.XtreamSeriesStream

internal class ResumeSeriesClick(
    private val onSeriesDetails: (XtreamSeriesStream) -> Unit,
    private val series: XtreamSeriesStream
) : () -> Unit {
    override fun invoke() {
        onSeriesDetails(series)
    }
}
