/*
 * Gives the key for a category index by applying the item key function to that category.
 */
package com.zaldetra.iptv.windows.ui.livetv

import com.zaldetra.iptv.windows.data.model.XtreamLiveCategory

internal class LiveTvCategorySidebarKey(
    private val key: (Any) -> Any,
    private val items: List<XtreamLiveCategory>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
