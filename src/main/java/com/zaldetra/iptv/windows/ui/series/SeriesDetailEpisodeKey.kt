/*
 * Maps a list index to the key that the given key function computes for the episode there.
 */
package com.zaldetra.iptv.windows.ui.series

import com.zaldetra.iptv.windows.data.model.XtreamSeriesEpisode

internal class SeriesDetailEpisodeKey(
    private val key: (XtreamSeriesEpisode) -> Any,
    private val items: List<XtreamSeriesEpisode>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
