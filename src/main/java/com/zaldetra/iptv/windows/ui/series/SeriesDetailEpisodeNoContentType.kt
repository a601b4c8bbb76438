package com.zaldetra.iptv.windows.ui.series

import com.zaldetra.iptv.windows.data.model.XtreamSeriesEpisode

// Default content type: no type for any episode.
internal object SeriesDetailEpisodeNoContentType : (XtreamSeriesEpisode) -> Void? {
    /**
     * Every episode yields null, so all episode rows share one content type.
     */
    override fun invoke(itemObj: XtreamSeriesEpisode): Void? = null
}
