package com.zaldetra.iptv.windows.ui.radio

/**
 * Gives every station a null content type, so all stations share one type.
 */
object StationNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
