/*
 * Turns a per-episode content-type function into an index-based one by looking the episode up in
 * items.
 */
package com.zaldetra.iptv.windows.ui.series

import com.zaldetra.iptv.windows.data.model.XtreamSeriesEpisode

internal class SeriesDetailEpisodeContentType(
    private val contentType: (XtreamSeriesEpisode) -> Any?,
    private val items: List<XtreamSeriesEpisode>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
