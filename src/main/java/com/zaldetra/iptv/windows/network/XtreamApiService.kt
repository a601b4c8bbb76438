/*
 * Calls the Xtream Codes player_api.php endpoints through OkHttp and decodes the JSON replies into
 * the app's model classes. It also formats direct playback URLs. Authentication and every typed
 * getter follow the same steps. Each one builds a query URL with the username and password
 * URL-encoded, then runs the blocking call on Dispatchers.IO. It rejects a non-2xx status, a
 * missing body, or a body that looks like media, and then decodes with the single shared Json
 * instance. The EPG methods wrap these steps so that failures become empty lists, and the stream
 * URL builders do no network work.
 */
package com.zaldetra.iptv.windows.network

import com.zaldetra.iptv.windows.config.AppConfig
import com.zaldetra.iptv.windows.data.model.XtreamAuthResponse
import com.zaldetra.iptv.windows.data.model.XtreamEpgEntry
import com.zaldetra.iptv.windows.data.model.XtreamLiveCategory
import com.zaldetra.iptv.windows.data.model.XtreamLiveStream
import com.zaldetra.iptv.windows.data.model.XtreamSeriesCategory
import com.zaldetra.iptv.windows.data.model.XtreamSeriesInfoResponse
import com.zaldetra.iptv.windows.data.model.XtreamSeriesStream
import com.zaldetra.iptv.windows.data.model.XtreamShortEpgResponse
import com.zaldetra.iptv.windows.data.model.XtreamVodCategory
import com.zaldetra.iptv.windows.data.model.XtreamVodInfo
import com.zaldetra.iptv.windows.data.model.XtreamVodStream
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Client REST pentru Xtream Codes API.
 */
class XtreamApiService(private val httpClient: OkHttpClient) {

    /**
     * One lenient decoder is shared by every request. ignoreUnknownKeys lets the server add fields
     * without breaking decoding, and isLenient accepts input that strict JSON parsing would
     * reject.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient         = true
        coerceInputValues = true  // tratează null → valoarea default din data class
    }

    // ── AUTENTIFICARE ────────────────────────────────────────────────────────

    /**
     * Autentificare initiala.
     */
    suspend fun authenticate(
        serverUrl: String,
        username: String,
        password: String,
    ): XtreamAuthResponse {
        // Building the URL only formats strings, so it runs before the switch to the IO
        // dispatcher.
        val url = buildAuthUrl(serverUrl, username, password)
        // execute() blocks the calling thread, so the whole request runs on Dispatchers.IO.
        return withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", AppConfig.USER_AGENT)
                .build()

            // use closes the response on every path, including when one of the checks below
            // throws.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful)
                    throw IOException("HTTP ${response.code} for $url")
                // string() reads the whole body into memory. A null body becomes an IOException
                // instead of reaching the decoder.
                val body = response.body?.string()
                    ?: throw IOException("Empty response for $url")
                // This check runs before decoding, so a media stream sent with a success status
                // gives a readable error rather than a serialization exception.
                if (isVideoResponse(body))
                    throw IOException("Serverul a returnat continut video in loc de JSON — cont expirat sau server invalid")
                json.decodeFromString(body)
            }
        }
    }

    // ── LIVE TV ──────────────────────────────────────────────────────────────

    suspend fun getLiveCategories(server: String, user: String, pass: String): List<XtreamLiveCategory> =
        executeApiCall(buildActionUrl(server, user, pass, "get_live_categories"))

    /**
     * Fetches every live stream in one request, with no paging.
     */
    suspend fun getLiveStreams(server: String, user: String, pass: String): List<XtreamLiveStream> =
        executeApiCall(buildActionUrl(server, user, pass, "get_live_streams"))

    // ── FILME VOD ────────────────────────────────────────────────────────────

    suspend fun getVodCategories(server: String, user: String, pass: String): List<XtreamVodCategory> =
        executeApiCall(buildActionUrl(server, user, pass, "get_vod_categories"))

    /**
     * Fetches every VOD item in one request, with no paging.
     */
    suspend fun getVodStreams(server: String, user: String, pass: String): List<XtreamVodStream> =
        executeApiCall(buildActionUrl(server, user, pass, "get_vod_streams"))

    /**
     * vodId is appended exactly as given and is not URL-encoded, unlike the username and password.
     */
    suspend fun getVodInfo(server: String, user: String, pass: String, vodId: String): XtreamVodInfo =
        executeApiCall(buildActionUrl(server, user, pass, "get_vod_info") + "&vod_id=$vodId")

    // ── SERIALE ──────────────────────────────────────────────────────────────

    suspend fun getSeriesCategories(server: String, user: String, pass: String): List<XtreamSeriesCategory> =
        executeApiCall(buildActionUrl(server, user, pass, "get_series_categories"))

    /**
     * Fetches every series in one request, with no paging.
     */
    suspend fun getSeries(server: String, user: String, pass: String): List<XtreamSeriesStream> =
        executeApiCall(buildActionUrl(server, user, pass, "get_series"))

    /**
     * seriesId is appended exactly as given and is not URL-encoded.
     */
    suspend fun getSeriesInfo(server: String, user: String, pass: String, seriesId: String): XtreamSeriesInfoResponse =
        executeApiCall(buildActionUrl(server, user, pass, "get_series_info") + "&series_id=$seriesId")

    // ── EPG ──────────────────────────────────────────────────────────────────

    suspend fun getShortEpg(server: String, user: String, pass: String, streamId: String): List<XtreamEpgEntry> {
        // limit=4 asks the server for at most four upcoming entries.
        val url = buildActionUrl(server, user, pass, "get_short_epg") + "&stream_id=$streamId&limit=4"
        // Every failure, including HTTP errors, video bodies and JSON that does not match, gives
        // an empty list rather than an exception; only cancellation is rethrown.
        return try {
            // The declared type fixes T for executeApiCall, so the reply decodes as
            // XtreamShortEpgResponse.
            val response: XtreamShortEpgResponse = executeApiCall(url)
            response.epgListings
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Tries get_simple_data_table first. It falls back to get_short_epg with limit=300 when that
     * call fails or returns no listings.
     */
    suspend fun getFullEpgForArchive(server: String, user: String, pass: String, streamId: String): List<XtreamEpgEntry> {
        val simpleUrl = buildActionUrl(server, user, pass, "get_simple_data_table") + "&stream_id=$streamId"
        try {
            val response: XtreamShortEpgResponse = executeApiCall(simpleUrl)
            // An empty listing is handled like a failure, so control falls through to the fallback
            // request.
            if (response.epgListings.isNotEmpty()) return response.epgListings
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) { }

        // Any error on this fallback gives an empty list, so callers cannot tell "no EPG" from a
        // failed request. Cancellation is rethrown, in both calls.
        val url = buildActionUrl(server, user, pass, "get_short_epg") + "&stream_id=$streamId&limit=300"
        return try {
            val response: XtreamShortEpgResponse = executeApiCall(url)
            response.epgListings
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyList()
        }
    }

    // ── STREAM URLs ──────────────────────────────────────────────────────────

    fun buildLiveStreamUrl(server: String, user: String, pass: String, streamId: Int): String {
        return "$server/live/$user/$pass/$streamId.ts"
    }

    fun buildVodStreamUrl(server: String, user: String, pass: String, vodId: String, ext: String): String {
        // The extension comes from the caller. For example, vodId "55" with ext "mkv" gives
        // ".../movie/u/p/55.mkv".
        return "$server/movie/$user/$pass/$vodId.$ext"
    }

    fun buildSeriesStreamUrl(server: String, user: String, pass: String, episodeId: String, ext: String): String {
        return "$server/series/$user/$pass/$episodeId.$ext"
    }

    // ── HELPERS PRIVATE ──────────────────────────────────────────────────────

    // Reified inline: Kotlin infereaza T din tipul de retur al call-site-ului
    // e.g. val cats: List<XtreamLiveCategory> = executeApiCall(url) → T=List<XtreamLiveCategory>
    private suspend inline fun <reified T> executeApiCall(url: String): T =
        withContext(Dispatchers.IO) {
            // These are the same request steps as authenticate, but here the result type is
            // generic.
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", AppConfig.USER_AGENT)
                .build()

            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IOException("HTTP ${response.code} for $url")
                }
                val body = response.body?.string()
                    ?: throw IOException("Empty response for $url")
                if (isVideoResponse(body))
                    throw IOException("Serverul a returnat continut video in loc de JSON — cont expirat sau server invalid")
                // T is reified, so the serializer is resolved at each call site from the expected
                // return type.
                json.decodeFromString<T>(body)
            }
        }

    /** Detectează răspunsurile video tratate incorect ca JSON de server. */
    private fun isVideoResponse(body: String): Boolean {
        // Leading whitespace is dropped, so a padded JSON body is still recognised by its first
        // character.
        val trimmed = body.trimStart()
        // Bodies shorter than two characters after trimming, such as "" or "[", are passed on and
        // fail later in the decoder.
        if (trimmed.length < 2) return false
        if (trimmed.startsWith("\u001A")) return true  // EBML/MKV magic
        if (trimmed.startsWith("ID3"))    return true  // MP3
        if (trimmed.startsWith("#EXTM3U"))return true  // M3U playlist
        if (trimmed.startsWith("\u0000")) return true  // binary
        // JSON { sau [ ⇒ sigur nu e video
        val first = trimmed.firstOrNull() ?: return false
        // The media prefixes are checked first, so "#EXTM3U" is caught before this test. A leading
        // '[' or '{' then lets ordinary JSON through.
        if (first == '[' || first == '{') return false
        // HTML
        if (trimmed.startsWith("<")) return false
        // Any other leading symbol is treated as media. A leading letter or digit is not, so a
        // body like "null" goes on to the decoder.
        if (!first.isLetterOrDigit()) return true
        return false
    }

    /**
     * This URL has no action parameter. It is the plain account request used by authenticate.
     */
    private fun buildAuthUrl(
        server: String,
        user: String,
        pass: String,
    ) = "$server/player_api.php?username=${encode(user)}&password=${encode(pass)}"

    /**
     * action is not encoded, and every caller passes a fixed literal such as "get_live_streams".
     */
    private fun buildActionUrl(
        server: String,
        user: String,
        pass: String,
        action: String,
    ) = "$server/player_api.php?username=${encode(user)}&password=${encode(pass)}&action=$action"

    /** Query values are URL-encoded, so & # + % in a username or password reach the server unchanged. */
    private fun encode(value: String) = URLEncoder.encode(value, Charsets.UTF_8)
}
