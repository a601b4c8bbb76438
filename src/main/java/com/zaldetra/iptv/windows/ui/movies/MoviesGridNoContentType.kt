package com.zaldetra.iptv.windows.ui.movies

/**
 * MoviesGridNoContentType.kt
 *
 * Lambda that returns null for any item.
 */
internal object MoviesGridNoContentType : (Any?) -> Any? {
    /**
     * Ignores its argument; every call yields null, whatever the item is.
     */
    override fun invoke(p: Any?): Any? = null
}
