/*
 * Refreshes movie categories and then streams, returning the streams result, or Unit if either
 * call throws.
 */
package com.zaldetra.iptv.windows

import com.zaldetra.iptv.windows.data.repository.MoviesRepository

internal suspend fun MoviesLoader(repository: MoviesRepository): Any =
    try {
        repository.getCategories(forceRefresh = true)
        repository.getStreams(forceRefresh = true)
    } catch (e: Exception) {
        Unit
    }
