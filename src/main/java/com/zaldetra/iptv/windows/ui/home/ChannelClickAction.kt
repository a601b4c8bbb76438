/*
 * Binds one live stream to the channel callback as a no-argument action that forwards it.
 */
package com.zaldetra.iptv.windows.ui.home

import com.zaldetra.iptv.windows.data.model.XtreamLiveStream

internal class ChannelClickAction(
    private val onChannelClick: (XtreamLiveStream) -> Unit,
    private val ch: XtreamLiveStream,
) : () -> Unit {
    override fun invoke() {
        onChannelClick(ch)
    }
}
