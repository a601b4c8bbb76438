/*
 * Maps a grid index to the content type the given function returns for the series there.
 */
package com.zaldetra.iptv.windows.ui.series

import com.zaldetra.iptv.windows.data.model.XtreamSeriesStream

internal class SeriesGridContentType(
    private val contentType: (XtreamSeriesStream) -> Any?,
    private val items: List<XtreamSeriesStream>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
