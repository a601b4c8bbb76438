/*
 * Content-type function that returns null for every series, including a null series argument.
 */
package com.zaldetra.iptv.windows.ui.home

import com.zaldetra.iptv.windows.data.model.XtreamSeriesStream

internal object SeriesNullContentType : (XtreamSeriesStream?) -> Nothing? {
    override fun invoke(item: XtreamSeriesStream?): Nothing? {
        return null
    }
}
