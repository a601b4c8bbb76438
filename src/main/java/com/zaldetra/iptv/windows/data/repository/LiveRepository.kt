/*
 * Fetches live TV categories, streams and programme guide entries for the stored session, doing
 * each network call on the IO dispatcher. Categories and streams are kept in memory after a fetch
 * and reused, while guide calls always reach the service. Every fetch reads the session first and
 * returns an empty list when there is none. clearCache empties both caches, so the next calls
 * fetch again.
 */
package com.zaldetra.iptv.windows.data.repository

import com.zaldetra.iptv.windows.data.model.XtreamEpgEntry
import com.zaldetra.iptv.windows.data.model.XtreamLiveCategory
import com.zaldetra.iptv.windows.data.model.XtreamLiveStream
import com.zaldetra.iptv.windows.network.XtreamApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Live TV data repository.
 */
class LiveRepository(
    private val apiService: XtreamApiService,
    private val credentialsManager: CredentialsManager
) {
    /**
     * An empty list counts as not loaded, so an empty server reply is never reused and is
     * requested again on every call.
     */
    private var cachedCategories: List<XtreamLiveCategory> = emptyList()
    private var cachedStreams: List<XtreamLiveStream> = emptyList()

    suspend fun getCategories(forceRefresh: Boolean = false): List<XtreamLiveCategory> {
        // forceRefresh skips the cached list and always refetches, replacing the cache with the
        // new result.
        if (!forceRefresh && cachedCategories.isNotEmpty()) return cachedCategories

        val session = credentialsManager.getSession() ?: return emptyList()
        return withContext(Dispatchers.IO) {
            apiService.getLiveCategories(session.serverUrl, session.username, session.password)
                .also { cachedCategories = it }
        }
    }

    suspend fun getStreams(forceRefresh: Boolean = false): List<XtreamLiveStream> {
        if (!forceRefresh && cachedStreams.isNotEmpty()) return cachedStreams

        val session = credentialsManager.getSession() ?: return emptyList()
        return withContext(Dispatchers.IO) {
            apiService.getLiveStreams(session.serverUrl, session.username, session.password)
                .also { cachedStreams = it }
        }
    }

    suspend fun getStreamsForCategory(categoryId: String, forceRefresh: Boolean = false): List<XtreamLiveStream> {
        // Filtering works on the full cached stream list, so a category lookup makes no extra
        // request once streams are loaded.
        return getStreams(forceRefresh).filter { it.categoryId == categoryId }
    }

    suspend fun getShortEpg(streamId: String): List<XtreamEpgEntry> {
        val session = credentialsManager.getSession() ?: return emptyList()
        return withContext(Dispatchers.IO) {
            apiService.getShortEpg(session.serverUrl, session.username, session.password, streamId)
        }
    }

    suspend fun getArchiveEpg(streamId: String): List<XtreamEpgEntry> {
        val session = credentialsManager.getSession() ?: return emptyList()
        return withContext(Dispatchers.IO) {
            apiService.getFullEpgForArchive(session.serverUrl, session.username, session.password, streamId)
        }
    }

    fun buildStreamUrl(streamId: Int): String {
        // With no session this returns an empty string rather than null, so callers must check for
        // it before playback.
        val session = credentialsManager.getSession() ?: return ""
        return apiService.buildLiveStreamUrl(session.serverUrl, session.username, session.password, streamId)
    }

    fun clearCache() {
        cachedCategories = emptyList()
        cachedStreams = emptyList()
    }
}
