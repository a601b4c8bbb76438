/*
 * Turns an item-based content-type function into an index-based one over the given list.
 */
package com.zaldetra.iptv.windows.ui.home

internal class RecentMovieContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
