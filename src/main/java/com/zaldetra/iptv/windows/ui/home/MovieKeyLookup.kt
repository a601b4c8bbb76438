/*
 * Maps a list index to the key that the given function derives from the movie stored at that
 * position.
 */
package com.zaldetra.iptv.windows.ui.home

import com.zaldetra.iptv.windows.data.model.XtreamVodStream

internal class MovieKeyLookup(
    private val key: (XtreamVodStream?) -> Any,
    private val items: List<XtreamVodStream>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
