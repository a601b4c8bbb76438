package com.zaldetra.iptv.windows.ui.movies

/**
 * MoviesGridItemKey.kt
 *
 * Maps a grid index to the key of the item at that index.
 */
internal class MoviesGridItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Unlike the detail panel key, this result can never be null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
