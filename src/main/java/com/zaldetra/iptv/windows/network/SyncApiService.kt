/*
 * Wraps four cloud sync HTTP calls (metadata fetch, pull, push and profile deletion) as suspend
 * functions that each switch to Dispatchers.IO and block on an OkHttp call there. Each call first
 * builds a `_token` value with CloudCrypto.buildPayload from the device code, short id and
 * username. GET calls send that token as a query parameter, and POST calls send it in a JSON body.
 * Response bodies go to the matching parse function from the data model. Non-2xx responses and any
 * thrown exception collapse into null, or false for deletion, so callers cannot tell a network
 * failure from a server rejection.
 */
package com.zaldetra.iptv.windows.network

import com.zaldetra.iptv.windows.config.AppConfig
import com.zaldetra.iptv.windows.data.model.SyncMetaData
import com.zaldetra.iptv.windows.data.model.parseSyncMetaResponse
import com.zaldetra.iptv.windows.data.model.parseSyncPullResponse
import com.zaldetra.iptv.windows.data.model.parseSyncPushResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Cloud sync endpoints: sync metadata, pull, push and profile deletion.
 */
class SyncApiService(private val httpClient: OkHttpClient) {

    /**
     * Returns the parsed sync metadata from a GET request, or null when the status is not 2xx or
     * any step throws.
     */
    suspend fun getMeta(deviceCode: String, shortId: String, username: String): SyncMetaData? = withContext(Dispatchers.IO) {
        try {
            // shortId fills both the "aid" and "did" keys, a pattern every call here repeats, with
            // push and deleteProfile appending one extra key.
            val tokenPayload = CloudCrypto.buildPayload("dc" to deviceCode, "aid" to shortId, "did" to shortId, "username" to username)
            val url = "$BASE_URL/wp-json/wp/v2/media/sync.php"
                .toHttpUrl().newBuilder().addQueryParameter("_token", tokenPayload).build()
            val request = Request.Builder().url(url).get()
                .header("User-Agent", AppConfig.USER_AGENT)
                .build()
            // `use` closes the response on every path, including the early returns out of
            // withContext.
            httpClient.newCall(request).execute().use { resp ->
                System.err.println("[BMC-API] getMeta HTTP ${resp.code}")
                if (resp.isSuccessful) {
                    // A missing body becomes an empty string, so the parser always receives a
                    // non-null value.
                    val bodyStr = resp.body?.string() ?: ""
                    // Only the first 120 characters are logged, so long bodies do not flood
                    // stderr.
                    System.err.println("[BMC-API] getMeta body preview=${bodyStr.take(120)}")
                    return@withContext parseSyncMetaResponse(bodyStr)
                }
                return@withContext null
            }
        } catch (e: Exception) { System.err.println("[BMC-API] getMeta EXCEPTION: $e"); null }
    }

    /**
     * Same token and GET flow as getMeta, but against a different path; the result is whatever
     * String parseSyncPullResponse produces.
     */
    suspend fun pull(deviceCode: String, shortId: String, username: String): String? = withContext(Dispatchers.IO) {
        try {
            val tokenPayload = CloudCrypto.buildPayload("dc" to deviceCode, "aid" to shortId, "did" to shortId, "username" to username)
            val url = "$BASE_URL/wp-json/wp/v2/users/sync"
                .toHttpUrl().newBuilder().addQueryParameter("_token", tokenPayload).build()
            val request = Request.Builder().url(url).get()
                .header("User-Agent", AppConfig.USER_AGENT)
                .build()
            httpClient.newCall(request).execute().use { resp ->
                System.err.println("[BMC-API] pull HTTP ${resp.code}")
                if (resp.isSuccessful) {
                    val bodyStr = resp.body?.string() ?: ""
                    System.err.println("[BMC-API] pull body len=${bodyStr.length} preview=${bodyStr.take(120)}")
                    return@withContext parseSyncPullResponse(bodyStr)
                }
                return@withContext null
            }
        } catch (e: Exception) { System.err.println("[BMC-API] pull EXCEPTION: $e"); null }
    }

    suspend fun push(
        deviceCode: String,
        shortId: String,
        username: String,
        model: String,
        payloadJson: String
    ): String? = withContext(Dispatchers.IO) {
        try {
            // Push adds the device model to the token fields.
            val tokenPayload = CloudCrypto.buildPayload("dc" to deviceCode, "aid" to shortId, "did" to shortId, "username" to username, "model" to model)
            val encryptedData = CloudCrypto.encrypt(payloadJson)
            // The body is a two-field JSON object assembled by string template: the token under
            // "_token" and the CloudCrypto.encrypt output for payloadJson under "_data".
            val bodyJson = """{"_token":"$tokenPayload","_data":"$encryptedData"}"""
            val request = Request.Builder()
                .url("$BASE_URL/wp-json/wp/v2/media/sync")
                .post(bodyJson.toRequestBody(JSON_MT))
                .header("User-Agent", AppConfig.USER_AGENT)
                .build()
            httpClient.newCall(request).execute().use { resp ->
                if (resp.isSuccessful) {
                    val bodyStr = resp.body?.string() ?: ""
                    return@withContext parseSyncPushResponse(bodyStr)
                }
                return@withContext null
            }
        } catch (e: Exception) { null }
    }
    
    /**
     * Returns true only for a 2xx status; the response body is never read.
     */
    suspend fun deleteProfile(
        deviceCode: String,
        shortId: String,
        username: String,
        profileKey: String
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            val tokenPayload = CloudCrypto.buildPayload("dc" to deviceCode, "aid" to shortId, "did" to shortId, "username" to username, "profile_key" to profileKey)
            val bodyJson = """{"_token":"$tokenPayload"}"""
            val request = Request.Builder()
                .url("$BASE_URL/wp-json/wp/v2/users/profile")
                .post(bodyJson.toRequestBody(JSON_MT))
                .header("User-Agent", AppConfig.USER_AGENT)
                .build()
            httpClient.newCall(request).execute().use { resp ->
                return@withContext resp.isSuccessful
            }
        } catch (e: Exception) { false }
    }

    companion object {
        /**
         * A getter, so CloudCrypto's sibling CloudApiService.BASE_URL is re-read on every request
         * rather than captured once.
         */
        private val BASE_URL get() = CloudApiService.BASE_URL
        /**
         * Parsed once and shared by both POST requests.
         */
        private val JSON_MT = "application/json; charset=utf-8".toMediaType()
    }
}
