package com.zaldetra.iptv.windows.ui.profiles

/**
 * Maps an item index to its key by passing the index and the item at it to [key].
 */
internal class ProfileItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * items[i] throws if i is outside the list, before key is ever called.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
