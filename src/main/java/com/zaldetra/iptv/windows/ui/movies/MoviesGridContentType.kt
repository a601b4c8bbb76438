/*
 * Resolves an index to its item, then asks contentType for that item's type.
 */
package com.zaldetra.iptv.windows.ui.movies

internal class MoviesGridContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
