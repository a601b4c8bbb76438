package com.zaldetra.iptv.windows.network

import com.zaldetra.iptv.windows.config.ActiveFlavor
import com.zaldetra.iptv.windows.config.AppConfig
import com.zaldetra.iptv.windows.data.model.CloudAuthData
import com.zaldetra.iptv.windows.data.model.parseAuthResponse
import com.zaldetra.iptv.windows.device.DeviceFingerprint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client HTTP pentru backend.
 *
 * Payload-urile criptate (_token) folosesc AES-GCM via [CloudCrypto] —
 * cheia depinde de flavor.
 */
class CloudApiService(private val httpClient: OkHttpClient) {

    companion object {
        val BASE_URL: String get() = ActiveFlavor.backendUrl
        private val JSON_MT   = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * Înregistrează dispozitivul în baza de date cloud.
     * Returnează true dacă serverul răspunde cu 201 sau alt cod de succes.
     */
    suspend fun enrollDevice(deviceCode: String, rawId: String, model: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val token = CloudCrypto.buildPayload(
                    "dc"       to deviceCode,
                    "aid"      to rawId,
                    "did"      to rawId,
                    "ver"      to "1.0.1",
                    "platform" to DeviceFingerprint.platform,
                )
                val body = buildJsonBody(
                    "_token"     to token,
                    "first_name" to model,
                    "email"      to "device@subscribers.local",
                )
                val request = Request.Builder()
                    .url("$BASE_URL/wp-json/wp/v2/newsletter/subscribe")
                    .post(body.toRequestBody(JSON_MT))
                    .header("User-Agent", AppConfig.USER_AGENT)
                    .build()

                httpClient.newCall(request).execute().use { resp ->
                    resp.code == 201 || resp.isSuccessful
                }
            } catch (e: Exception) {
                false
            }
        }

    /**
     * Autentificare cu credențiale IPTV + cod dispozitiv.
     *
     * @param deviceCode  Codul dispozitivului
     * @param shortId     ID dispozitiv scurt
     * @param username    Username IPTV
     * @param password    Parolă IPTV
     * @param serverUrl   URL server IPTV
     * @return CloudAuthData dacă succes, null dacă credențiale invalide / eroare
     * @throws DeviceBlockedException dacă serverul răspunde cu 403
     */
    suspend fun authenticateDevice(
        deviceCode: String,
        shortId: String,
        username: String,
        password: String,
        serverUrl: String,
    ): CloudAuthData? = withContext(Dispatchers.IO) {
        try {
            val token = CloudCrypto.buildPayload(
                "dc"     to deviceCode,
                "aid"    to shortId,
                "did"    to shortId,
                "iptv_u" to username,
                "iptv_p" to password,
                "iptv_s" to serverUrl,
                "ver"    to "1.0.1",
            )

            val body = buildJsonBody(
                "per_page" to "1",
                "page"     to "1",
                "orderby"  to "modified",
                "order"    to "desc",
                "context"  to "view",
                "_embed"   to "true",
                "_token"   to token,
            )

            val request = Request.Builder()
                .url("$BASE_URL/wp-json/wp/v2/posts/latest")
                .post(body.toRequestBody(JSON_MT))
                .header("User-Agent", AppConfig.USER_AGENT)
                .build()

            httpClient.newCall(request).execute().use { resp ->
                when {
                    resp.code == 403 -> throw DeviceBlockedException()
                    !resp.isSuccessful -> null
                    else -> {
                        val json = resp.body?.string() ?: ""
                        parseAuthResponse(json)
                    }
                }
            }
        } catch (e: DeviceBlockedException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun buildJsonBody(vararg pairs: Pair<String, String>): String =
        pairs.joinToString(",", "{", "}") { (k, v) ->
            """"$k":"${v.replace("\\", "\\\\").replace("\"", "\\\"")}""""
        }
}
