/*
 * Turns an item-based key function into an index-based one over the given list.
 */
package com.zaldetra.iptv.windows.ui.home

internal class RecentMovieKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
