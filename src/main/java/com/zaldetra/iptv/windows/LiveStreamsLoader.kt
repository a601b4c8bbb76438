/*
 * Forces a fresh fetch of live streams and returns it, or Unit if any Exception is thrown.
 */
package com.zaldetra.iptv.windows

import com.zaldetra.iptv.windows.data.repository.LiveRepository

internal suspend fun LiveStreamsLoader(repository: LiveRepository): Any =
    try {
        repository.getStreams(forceRefresh = true)
    } catch (e: Exception) {
        Unit
    }
