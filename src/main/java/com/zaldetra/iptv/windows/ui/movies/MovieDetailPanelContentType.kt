package com.zaldetra.iptv.windows.ui.movies

/**
 * MovieDetailPanelContentType.kt
 *
 * Maps a list index to the content type of the item at that index.
 */
internal class MovieDetailPanelContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Index must be valid for items, else IndexOutOfBoundsException is thrown.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
