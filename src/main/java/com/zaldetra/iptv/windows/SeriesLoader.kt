/*
 * Refreshes series categories and then series, returning the series result, or Unit if either call
 * throws.
 */
package com.zaldetra.iptv.windows

import com.zaldetra.iptv.windows.data.repository.SeriesRepository

internal suspend fun SeriesLoader(repository: SeriesRepository): Any =
    try {
        repository.getCategories(forceRefresh = true)
        repository.getSeries(forceRefresh = true)
    } catch (e: Exception) {
        Unit
    }
