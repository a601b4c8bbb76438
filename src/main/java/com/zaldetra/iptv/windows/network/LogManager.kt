package com.zaldetra.iptv.windows.network

import okhttp3.OkHttpClient

/**
 * App event log. Events go to stderr; logging never throws and never blocks the caller.
 */
object LogManager {
    private const val T = "[LOG]"

    fun init(client: OkHttpClient) {
        log("init (client ${client.hashCode()})")
    }

    fun enrollOk() = log("enroll ok")
    fun heartbeat() = log("heartbeat")
    fun loginOk(server: String) = log("login ok server=$server")
    fun loginFail(reason: String) = log("login fail reason=$reason")
    fun blocked(message: String) = log("blocked: $message")
    fun error(message: String) = log("error: $message")

    private fun log(message: String) {
        runCatching { System.err.println("$T $message") }
    }
}
