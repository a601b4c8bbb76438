/*
 * Fetches Xtream series categories, the full series list and per-series info with the current
 * session's credentials, running network calls on the IO dispatcher. Categories and the series
 * list are kept in memory after the first fetch. Without a session, each method returns an empty
 * list, null or an empty string instead of calling the service.
 */
package com.zaldetra.iptv.windows.data.repository

import com.zaldetra.iptv.windows.data.model.XtreamSeriesCategory
import com.zaldetra.iptv.windows.data.model.XtreamSeriesInfoResponse
import com.zaldetra.iptv.windows.data.model.XtreamSeriesStream
import com.zaldetra.iptv.windows.network.XtreamApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SeriesRepository(
    private val apiService: XtreamApiService,
    private val credentialsManager: CredentialsManager
) {
    private var cachedCategories: List<XtreamSeriesCategory> = emptyList()
    private var cachedSeries: List<XtreamSeriesStream> = emptyList()

    suspend fun getCategories(forceRefresh: Boolean = false): List<XtreamSeriesCategory> {
        // An empty cached list counts as not cached, so an empty server result is fetched again on
        // every call.
        if (!forceRefresh && cachedCategories.isNotEmpty()) return cachedCategories
        val session = credentialsManager.getSession() ?: return emptyList()
        return withContext(Dispatchers.IO) {
            apiService.getSeriesCategories(session.serverUrl, session.username, session.password)
                .also { cachedCategories = it }
        }
    }

    suspend fun getSeries(forceRefresh: Boolean = false): List<XtreamSeriesStream> {
        if (!forceRefresh && cachedSeries.isNotEmpty()) return cachedSeries
        val session = credentialsManager.getSession() ?: return emptyList()
        return withContext(Dispatchers.IO) {
            apiService.getSeries(session.serverUrl, session.username, session.password)
                .also { cachedSeries = it }
        }
    }

    /**
     * Filters the cached full list when one exists; a null categoryId matches only series whose
     * categoryId is also null.
     */
    suspend fun getSeriesForCategory(categoryId: String?): List<XtreamSeriesStream> =
        getSeries().filter { it.categoryId == categoryId }

    // Any failure while fetching the series info yields null.
    suspend fun getSeriesInfo(seriesId: String?): XtreamSeriesInfoResponse? {
        val session = credentialsManager.getSession() ?: return null
        return withContext(Dispatchers.IO) {
            runCatching {
                // A null seriesId returns null from withContext without making a network call.
                apiService.getSeriesInfo(session.serverUrl, session.username, session.password, seriesId ?: return@withContext null)
            }.getOrNull()
        }
    }

    fun buildEpisodeUrl(episodeId: String, ext: String): String {
        // With no session the result is an empty string rather than null.
        val session = credentialsManager.getSession() ?: return ""
        return apiService.buildSeriesStreamUrl(session.serverUrl, session.username, session.password, episodeId, ext)
    }

    /**
     * The next getCategories or getSeries call then fetches from the server even without
     * forceRefresh.
     */
    fun clearCache() {
        cachedCategories = emptyList()
        cachedSeries = emptyList()
    }
}
