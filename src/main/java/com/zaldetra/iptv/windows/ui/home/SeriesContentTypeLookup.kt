/*
 * Maps a list index to the content type that the given function computes for the series at that
 * position.
 */
package com.zaldetra.iptv.windows.ui.home

import com.zaldetra.iptv.windows.data.model.XtreamSeriesStream

internal class SeriesContentTypeLookup(
    private val contentType: (XtreamSeriesStream?) -> Any?,
    private val items: List<XtreamSeriesStream>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
