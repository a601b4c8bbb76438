/*
 * Renders one guide entry, picked by index, as an EpgProgramCard, and the shared liveEntry decides
 * which card is flagged live.
 */
package com.zaldetra.iptv.windows.ui.livetv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zaldetra.iptv.windows.data.model.XtreamEpgEntry

internal class GuideTvPanelItem(
    private val items: List<XtreamEpgEntry>,
    private val liveEntry: XtreamEpgEntry?,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val entry = items[index]
        // Items are never null, so a null liveEntry matches nothing and no card is live.
        EpgProgramCard(
            entry = entry,
            isLive = entry == liveEntry,
        )
    }
}
