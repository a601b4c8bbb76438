/*
 * Adapts a span lambda with a LazyGridItemSpanScope receiver to the two-argument index form,
 * calling it with the given scope and the station at that index.
 */
package com.zaldetra.iptv.windows.ui.radio

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.zaldetra.iptv.windows.data.model.XtreamLiveStream

class StationSpanAt(
    private val span: LazyGridItemSpanScope.(XtreamLiveStream) -> GridItemSpan,
    private val items: List<XtreamLiveStream>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
