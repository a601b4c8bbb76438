/*
 * Content-type function that returns null for every item.
 */
package com.zaldetra.iptv.windows.ui.home

object LiveTvNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
