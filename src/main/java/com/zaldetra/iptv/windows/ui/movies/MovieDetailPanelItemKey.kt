package com.zaldetra.iptv.windows.ui.movies

/**
 * MovieDetailPanelItemKey.kt
 *
 * Maps a list index to the key of the item at that index.
 */
internal class MovieDetailPanelItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
