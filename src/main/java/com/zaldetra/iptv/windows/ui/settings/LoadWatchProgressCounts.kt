/*
 * Builds a map of watch-progress counts for the movie and series keys only, with no live entry.
 */
package com.zaldetra.iptv.windows.ui.settings

import com.zaldetra.iptv.windows.data.repository.WatchProgressRepository

internal fun loadWatchProgressCounts(repository: WatchProgressRepository): Map<String, Int> {
    return mapOf(
        "movie" to repository.countByType("movie"),
        "series" to repository.countByType("series")
    )
}
