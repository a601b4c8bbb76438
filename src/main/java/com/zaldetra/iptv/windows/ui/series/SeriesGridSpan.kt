/*
 * Adapts a per-series span function to an index-based one and passes the grid span scope through
 * unchanged.
 */
package com.zaldetra.iptv.windows.ui.series

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.zaldetra.iptv.windows.data.model.XtreamSeriesStream

internal class SeriesGridSpan(
    private val span: (LazyGridItemSpanScope, XtreamSeriesStream) -> GridItemSpan,
    private val items: List<XtreamSeriesStream>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
