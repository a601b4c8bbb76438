/*
 * Turns a per-category content-type function into the index-based form that lazy lists take.
 */
package com.zaldetra.iptv.windows.ui.movies

import com.zaldetra.iptv.windows.data.model.XtreamVodCategory

class ItemContentTypeAt(
    private val contentType: Function1<XtreamVodCategory, Any?>,
    private val items: List<XtreamVodCategory>,
) : Function1<Int, Any?> {
    /**
     * Index must lie within items.
     */
    override operator fun invoke(
        index: Int,
    ) = contentType(items[index])
}
