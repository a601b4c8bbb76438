package com.zaldetra.iptv.windows.ui.home

internal class IndexedNoContentType<T>(
    private val items: List<T>,
) : (Int) -> Nothing? {
    /**
     * An index past the list end throws before null is returned.
     */
    override fun invoke(index: Int): Nothing? {
        // The item is still looked up, but every entry shares the default (null) content type
        items[index]
        return null
    }
}
