/*
 * Maps a season list index to the key of its season number.
 */
package com.zaldetra.iptv.windows.ui.series

internal class SeriesDetailSeasonKey(
    private val key: (Int) -> Any,
    private val items: List<Int>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
