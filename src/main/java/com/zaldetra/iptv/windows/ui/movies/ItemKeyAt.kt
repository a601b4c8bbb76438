/*
 * Turns a per-category key function into a lookup by index over the given list.
 */
package com.zaldetra.iptv.windows.ui.movies

import com.zaldetra.iptv.windows.data.model.XtreamVodCategory

class ItemKeyAt(
    private val key: Function1<XtreamVodCategory, Any>,
    private val items: List<XtreamVodCategory>,
) : Function1<Int, Any> {
    /**
     * Index must lie within items.
     */
    override operator fun invoke(
        index: Int,
    ) = key(items[index])
}
