/*
 * Serves movie categories, movie streams, per-movie details and playable URLs from an Xtream Codes
 * server, reading the current session from the credentials manager before each request. Categories
 * and streams are held in memory after the first fetch and reused until a forced refresh or
 * clearCache. Network calls run on the IO dispatcher. With no session, lookups return an empty
 * list, null or an empty string.
 */
package com.zaldetra.iptv.windows.data.repository

import com.zaldetra.iptv.windows.data.model.XtreamVodCategory
import com.zaldetra.iptv.windows.data.model.XtreamVodInfo
import com.zaldetra.iptv.windows.data.model.XtreamVodStream
import com.zaldetra.iptv.windows.network.XtreamApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * VOD / Movies repository. Fetches categories and streams from the Xtream
 * Codes API on IO dispatcher.
 *
 * Stream URLs are built by [XtreamApiService.buildVodStreamUrl] — they contain
 * the password and must not be logged or persisted.
 */
class MoviesRepository(
    private val apiService: XtreamApiService,
    private val credentialsManager: CredentialsManager,
) {
    private var cachedCategories: List<XtreamVodCategory> = emptyList()
    private var cachedStreams: List<XtreamVodStream> = emptyList()

    suspend fun getCategories(forceRefresh: Boolean = false): List<XtreamVodCategory> {
        // A non-empty cache is returned without checking the session. An empty server result is
        // never treated as cached, so the next call fetches again.
        if (!forceRefresh && cachedCategories.isNotEmpty()) return cachedCategories
        val session = credentialsManager.getSession() ?: return emptyList()
        return withContext(Dispatchers.IO) {
            // Only a successful call replaces the cache. An exception from the API propagates and
            // leaves the previous list in place.
            apiService.getVodCategories(session.serverUrl, session.username, session.password)
                .also { cachedCategories = it }
        }
    }

    suspend fun getStreams(forceRefresh: Boolean = false): List<XtreamVodStream> {
        if (!forceRefresh && cachedStreams.isNotEmpty()) return cachedStreams
        val session = credentialsManager.getSession() ?: return emptyList()
        return withContext(Dispatchers.IO) {
            apiService.getVodStreams(session.serverUrl, session.username, session.password)
                .also { cachedStreams = it }
        }
    }

    /**
     * Reuses the cached stream list when present, so after the first load this makes no network
     * call. Matching is exact string equality.
     */
    suspend fun getStreamsForCategory(categoryId: String): List<XtreamVodStream> =
        getStreams().filter { it.categoryId == categoryId }

    suspend fun getVodInfo(vodId: String): XtreamVodInfo? {
        val session = credentialsManager.getSession() ?: return null
        return withContext(Dispatchers.IO) {
            // Any failure in the call yields null instead of an exception.
            runCatching {
                apiService.getVodInfo(session.serverUrl, session.username, session.password, vodId)
            }.getOrNull()
        }
    }

    /** Constructs a playable VOD stream URL. WARNING: contains password — never log this value. */
    fun buildStreamUrl(vodId: String, ext: String): String {
        // With no session the caller gets an empty string, not a URL.
        val session = credentialsManager.getSession() ?: return ""
        return apiService.buildVodStreamUrl(
            session.serverUrl,
            session.username,
            session.password,
            vodId,
            ext,
        )
    }

    /**
     * The next getCategories or getStreams call then fetches from the server again.
     */
    fun clearCache() {
        cachedCategories = emptyList()
        cachedStreams = emptyList()
    }
}
