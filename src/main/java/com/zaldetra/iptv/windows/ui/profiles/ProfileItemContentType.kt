package com.zaldetra.iptv.windows.ui.profiles

/**
 * Content type for an item index; every item has the same (null) content type.
 */
internal class ProfileItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Indexing still throws for an out-of-range i, even though the result is discarded.
        items[i]
        return null
    }
}
