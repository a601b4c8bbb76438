package com.zaldetra.iptv.windows.ui.tvarchive

/**
 * Returns null for every argument, so no item supplies its own content type.
 */
object ChannelItemNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
