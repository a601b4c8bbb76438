/*
 * Looks up the guide entry at an index and returns the given function's content type for it.
 */
package com.zaldetra.iptv.windows.ui.livetv

import com.zaldetra.iptv.windows.data.model.XtreamEpgEntry

internal class GuideTvPanelContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<XtreamEpgEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
