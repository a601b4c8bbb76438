/*
 * Adapts a per-station content-type lambda to the index-based form that lazy grid items take; the
 * index must be within items.
 */
package com.zaldetra.iptv.windows.ui.radio

import com.zaldetra.iptv.windows.data.model.XtreamLiveStream

class StationContentTypeAt(
    private val contentType: (XtreamLiveStream) -> Any?,
    private val items: List<XtreamLiveStream>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
