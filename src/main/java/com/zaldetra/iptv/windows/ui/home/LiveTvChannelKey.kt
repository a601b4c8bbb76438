/*
 * Turns a per-stream key function into an index-based key lookup over the given stream list.
 */
package com.zaldetra.iptv.windows.ui.home

import com.zaldetra.iptv.windows.data.model.XtreamLiveStream

class LiveTvChannelKey(
    private val key: (XtreamLiveStream) -> Any,
    private val items: List<XtreamLiveStream>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
