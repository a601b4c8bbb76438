/*
 * Turns a key function taking a position and an item into one taking only a list index.
 */
package com.zaldetra.iptv.windows.ui.home

internal class IndexedItemKeyLookup<T>(
    private val key: (Int, T?) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
