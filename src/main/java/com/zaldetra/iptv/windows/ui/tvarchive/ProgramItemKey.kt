package com.zaldetra.iptv.windows.ui.tvarchive

class ProgramItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : Function1<Int, Any> {
    /**
     * p1 must be a valid index into items, or the lookup throws.
     */
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
