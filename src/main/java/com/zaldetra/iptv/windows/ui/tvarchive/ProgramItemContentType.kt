package com.zaldetra.iptv.windows.ui.tvarchive

class ProgramItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    /**
     * index must be a valid index into items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
