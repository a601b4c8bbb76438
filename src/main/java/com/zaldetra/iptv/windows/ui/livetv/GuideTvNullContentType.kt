/*
 * Ignores its item and always returns null as the content type.
 */
package com.zaldetra.iptv.windows.ui.livetv

internal object GuideTvNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
