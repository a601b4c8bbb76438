/*
 * Adapts a per-station key lambda to the index-based key lambda that lazy grid items take.
 */
package com.zaldetra.iptv.windows.ui.radio

import com.zaldetra.iptv.windows.data.model.XtreamLiveStream

class StationKeyAt(
    private val key: (XtreamLiveStream) -> Any,
    private val items: List<XtreamLiveStream>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
