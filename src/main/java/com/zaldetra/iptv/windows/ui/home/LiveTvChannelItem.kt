/*
 * Draws one channel card for each lazy-list index by looking up the stream at that position. The
 * card gets a click action remembered per callback and stream, so recompositions reuse it.
 */
package com.zaldetra.iptv.windows.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zaldetra.iptv.windows.data.model.XtreamLiveStream

class LiveTvChannelItem(
    private val items: List<XtreamLiveStream>,
    private val onChannelClick: (XtreamLiveStream) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val stream = items[index]
        val onClick = remember(onChannelClick, stream) { ChannelClickAction(onChannelClick, stream) }
        ChannelCard(stream, onClick)
    }
}
