package com.zaldetra.iptv.windows.ui.tvarchive

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Adapts a per-item span lambda to the index-based form; p2 must be a valid index into items.
 */
class ChannelItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<*>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        p2: Int,
    ): GridItemSpan {
        return span(scope, items[p2])
    }
}
