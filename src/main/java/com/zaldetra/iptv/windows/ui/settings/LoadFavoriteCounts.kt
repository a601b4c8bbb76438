/*
 * Builds a map of favorite counts under the fixed keys live, movie and series, with one
 * countByType call each.
 */
package com.zaldetra.iptv.windows.ui.settings

import com.zaldetra.iptv.windows.data.repository.FavoritesRepository

internal fun loadFavoriteCounts(repository: FavoritesRepository): Map<String, Int> {
    return mapOf(
        "live" to repository.countByType("live"),
        "movie" to repository.countByType("movie"),
        "series" to repository.countByType("series")
    )
}
