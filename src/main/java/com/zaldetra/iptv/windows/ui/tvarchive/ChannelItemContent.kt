/*
 * Bridges a lazy grid's index-based item callback to ArchiveChannelCard, forwarding the clicked
 * stream to onChannelSelect.
 */
package com.zaldetra.iptv.windows.ui.tvarchive

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.zaldetra.iptv.windows.data.model.XtreamLiveStream

class ChannelItemContent(
    private val items: List<*>,
    private val onChannelSelect: (XtreamLiveStream) -> Unit,
) {
    /**
     * Renders the channel card for the item at index [i].
     */
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        i: Int,
    ) {
        // The cast throws if the list holds anything other than an XtreamLiveStream at index i.
        val stream = items[i] as XtreamLiveStream
        ArchiveChannelCard(stream) { onChannelSelect(stream) }
    }
}
