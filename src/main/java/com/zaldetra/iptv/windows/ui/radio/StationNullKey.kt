package com.zaldetra.iptv.windows.ui.radio

/**
 * Gives every item a null key, so the lazy layout falls back to position-based keys.
 */
object StationNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
