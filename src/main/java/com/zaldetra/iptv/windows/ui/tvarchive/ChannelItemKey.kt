package com.zaldetra.iptv.windows.ui.tvarchive

/**
 * Maps a channel-grid index to the key of the item at that index.
 */
class ChannelItemKey(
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
