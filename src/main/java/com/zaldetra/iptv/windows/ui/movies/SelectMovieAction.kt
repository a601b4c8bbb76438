/*
 * Zero-argument callback that passes one bound stream to the view model's selectMovie.
 */
package com.zaldetra.iptv.windows.ui.movies

import com.zaldetra.iptv.windows.data.model.XtreamVodStream

internal class SelectMovieAction(
    private val viewModel: MoviesViewModel,
    private val item: XtreamVodStream,
) : Function0<Unit> {
    override operator fun invoke() {
        viewModel.selectMovie(item)
    }
}
