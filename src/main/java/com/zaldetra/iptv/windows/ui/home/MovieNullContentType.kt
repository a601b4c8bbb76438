/*
 * Content-type function that returns null for every movie, including a null movie argument.
 */
package com.zaldetra.iptv.windows.ui.home

import com.zaldetra.iptv.windows.data.model.XtreamVodStream

internal object MovieNullContentType : (XtreamVodStream?) -> Nothing? {
    override fun invoke(item: XtreamVodStream?): Nothing? {
        return null
    }
}
