package com.zaldetra.iptv.windows.ui.livetv

import com.zaldetra.iptv.windows.data.model.XtreamLiveStream

internal class LiveTvChannelListNullContentType(
    private val items: List<XtreamLiveStream>,
) : (Int) -> Any? {
    /**
     * An index outside items throws here instead of returning null.
     */
    override fun invoke(index: Int): Any? {
        // Element is read only for the index check; every item shares the null content type.
        items[index]
        return null
    }
}
