/*
 * Maps a list index to the key that the given function derives from the series stored at that
 * position.
 */
package com.zaldetra.iptv.windows.ui.home

import com.zaldetra.iptv.windows.data.model.XtreamSeriesStream

internal class SeriesKeyLookup(
    private val key: (XtreamSeriesStream?) -> Any,
    private val items: List<XtreamSeriesStream>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
