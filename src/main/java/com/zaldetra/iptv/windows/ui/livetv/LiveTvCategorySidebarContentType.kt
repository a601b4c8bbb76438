/*
 * Looks up the live category at an index and returns the given function's content type for it.
 */
package com.zaldetra.iptv.windows.ui.livetv

import com.zaldetra.iptv.windows.data.model.XtreamLiveCategory

internal class LiveTvCategorySidebarContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<XtreamLiveCategory>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
