/*
 * Draws one channel row by index and passes the whole stream to onChannelClick. It marks the row
 * selected or playing by comparing its stream id, as text, with the given ids.
 */
package com.zaldetra.iptv.windows.ui.livetv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zaldetra.iptv.windows.data.model.XtreamLiveStream

internal class LiveTvChannelListItem(
    private val items: List<XtreamLiveStream>,
    private val selectedStreamId: String?,
    private val playingStreamId: String?,
    private val onChannelClick: (XtreamLiveStream) -> Unit,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val stream = items[index]
        // For example, stream 42 becomes "42" to match a selected id of "42". A null streamId
        // stays null, so it matches whenever the compared id is also null.
        val streamId = stream.streamId?.toString()
        LiveTvChannelItem(
            stream = stream,
            isSelected = streamId == selectedStreamId,
            isPlaying = streamId == playingStreamId,
            onClick = { onChannelClick(stream) },
        )
    }
}
