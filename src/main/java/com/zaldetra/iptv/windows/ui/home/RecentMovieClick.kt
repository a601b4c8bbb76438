/*
 * A click handler object that passes its stored movie to the details callback when it is invoked.
 */
package com.zaldetra.iptv.windows.ui.home

import com.zaldetra.iptv.windows.data.model.XtreamVodStream

internal class RecentMovieClick(
    private val onMovieDetails: (XtreamVodStream) -> Unit,
    private val movie: XtreamVodStream
) : () -> Unit {
    override fun invoke() {
        onMovieDetails(movie)
    }
}
