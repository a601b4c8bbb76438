/*
 * Maps a season list index to the content type of that season number.
 */
package com.zaldetra.iptv.windows.ui.series

internal class SeriesDetailSeasonContentType(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
