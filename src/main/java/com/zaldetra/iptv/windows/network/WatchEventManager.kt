package com.zaldetra.iptv.windows.network

import com.zaldetra.iptv.windows.config.AppConfig
import com.zaldetra.iptv.windows.device.DeviceFingerprint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Reports watch (play) events to the cloud backend.
 *
 *   POST  /wp-json/wp/v2/media/stream
 *   body: { "_token": <encrypted payload> }
 *
 * The encrypted payload carries "dc", "aid", "did", "type", "title",
 * "stream_id" and "duration_min".
 *
 * No UI, no DB, just one fire-and-forget HTTP call. Uses [CloudCrypto]
 * for payload encryption and [DeviceFingerprint] for the device identity
 * columns.
 */
class WatchEventManager(private val httpClient: OkHttpClient) {

    /**
     * SupervisorJob keeps one failed report from cancelling the scope, so later reports still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Fire-and-forget. Computes `dc/aid/did` columns from [DeviceFingerprint]
     * automatically — callers only need to pass the watched-content metadata.
     *
     * Skips reporting if [startTimeMs] <= 0 or the duration is < 1 minute.
     */
    fun reportIfEligible(
        type: String,
        title: String,
        startTimeMs: Long,
        streamId: String
    ) {
        // A non-positive start time means no start was recorded, so there is nothing to measure.
        if (startTimeMs <= 0L) return
        val durationMs = System.currentTimeMillis() - startTimeMs
        // Integer division truncates: 119,999 ms gives 1 minute and 59,999 ms gives 0, which is
        // skipped. A clock that went backwards gives a negative value and is also skipped.
        val durationMin = (durationMs / 60000L).toInt()
        if (durationMin < MIN_DURATION_MIN) return

        // The duration is fixed on the caller's thread before launch, so it measures up to the
        // call and not up to dispatch.
        scope.launch {
            try {
                val token = CloudCrypto.buildPayload(
                    "dc" to DeviceFingerprint.deviceCode,
                    "aid" to DeviceFingerprint.rawId,
                    "did" to DeviceFingerprint.rawId,
                    "type" to type,
                    "title" to title,
                    "stream_id" to streamId,
                    "duration_min" to durationMin
                )
                val json = """{"_token":"$token"}"""
                val body = json.toRequestBody(JSON_MT)
                val request = Request.Builder()
                    .url(ENDPOINT)
                    .post(body)
                    .header("User-Agent", AppConfig.USER_AGENT)
                    .build()
                // close() releases the response. The status code is never checked.
                httpClient.newCall(request).execute().close()
            } catch (_: Exception) {
                // Best-effort reporting — failures are ignored.
            }
        }
    }

    companion object {
        private const val MIN_DURATION_MIN = 1
        private val JSON_MT: MediaType =
            "application/json; charset=utf-8".toMediaType()

        /**
         * A getter, so BASE_URL is read on every access rather than stored once.
         */
        private val ENDPOINT: String
            get() = "${CloudApiService.BASE_URL}/wp-json/wp/v2/media/stream"
    }
}
