/*
 * Unlike the other key wrappers, this one passes both the index and the stream to the key
 * function.
 */
package com.zaldetra.iptv.windows.ui.livetv

import com.zaldetra.iptv.windows.data.model.XtreamLiveStream

internal class LiveTvChannelListKey(
    private val key: (Int, Any) -> Any,
    private val items: List<XtreamLiveStream>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
