package com.zaldetra.iptv.windows.network

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Builds the one OkHttp client the app shares (services, Coil, UpdateManager).
 */
object HttpClientFactory {
    fun main(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()
}
