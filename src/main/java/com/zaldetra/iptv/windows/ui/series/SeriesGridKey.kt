/*
 * Maps a grid index to the key the given function computes for the series there.
 */
package com.zaldetra.iptv.windows.ui.series

import com.zaldetra.iptv.windows.data.model.XtreamSeriesStream

internal class SeriesGridKey(
    private val key: (XtreamSeriesStream) -> Any,
    private val items: List<XtreamSeriesStream>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
