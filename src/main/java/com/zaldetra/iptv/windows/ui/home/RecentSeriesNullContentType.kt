/*
 * A content-type function that returns null for whatever item it receives.
 */
package com.zaldetra.iptv.windows.ui.home

internal object RecentSeriesNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
