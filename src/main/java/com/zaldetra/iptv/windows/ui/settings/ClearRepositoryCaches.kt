/*
 * Clears the cached data of the movies, series and live repositories, in that order, on whichever
 * thread calls it.
 */
package com.zaldetra.iptv.windows.ui.settings

import com.zaldetra.iptv.windows.data.repository.LiveRepository
import com.zaldetra.iptv.windows.data.repository.MoviesRepository
import com.zaldetra.iptv.windows.data.repository.SeriesRepository

internal fun clearRepositoryCaches(
    movies: MoviesRepository,
    series: SeriesRepository,
    live: LiveRepository
) {
    movies.clearCache()
    series.clearCache()
    live.clearCache()
}
