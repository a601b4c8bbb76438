package com.zaldetra.iptv.windows.ui.tvarchive

class ProgramItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : Function1<Int, Any> {
    /**
     * index must be a valid index into items, or the lookup throws.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
