/*
 * Adapts a per-stream content-type function to the index-based form a lazy list asks for, reading
 * each stream by its position.
 */
package com.zaldetra.iptv.windows.ui.home

import com.zaldetra.iptv.windows.data.model.XtreamLiveStream

class LiveTvChannelContentType(
    private val contentType: (XtreamLiveStream) -> Any?,
    private val items: List<XtreamLiveStream>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
