/*
 * Maps a list index to the content type that the given function computes for the movie at that
 * position.
 */
package com.zaldetra.iptv.windows.ui.home

import com.zaldetra.iptv.windows.data.model.XtreamVodStream

internal class MovieContentTypeLookup(
    private val contentType: (XtreamVodStream?) -> Any?,
    private val items: List<XtreamVodStream>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
