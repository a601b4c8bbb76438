package com.zaldetra.iptv.windows.ui.series

import com.zaldetra.iptv.windows.data.model.XtreamSeriesStream

// Default content type: no type for any series.
internal object SeriesGridNoContentType : (XtreamSeriesStream) -> Void? {
    /**
     * Returning null for every series lets all cells share one content type.
     */
    override fun invoke(itemObj: XtreamSeriesStream): Void? = null
}
