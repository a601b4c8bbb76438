/*
 * Gives the key for a guide index by applying the item key function to that entry.
 */
package com.zaldetra.iptv.windows.ui.livetv

import com.zaldetra.iptv.windows.data.model.XtreamEpgEntry

internal class GuideTvPanelKey(
    private val key: (Any) -> Any,
    private val items: List<XtreamEpgEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
