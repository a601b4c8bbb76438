/*
 * Supplies the API server base URLs, taken once from a system property or environment variable,
 * else from a fixed built-in list.
 */
package com.zaldetra.iptv.windows.config

/**
 * Full API server list.
 */
object ServerConfig {
    val API_SERVERS = (System.getProperty("iptv.servers") ?: System.getenv("IPTV_SERVERS"))
        ?.split(',')?.map { it.trim().trimEnd('/') }?.filter { it.isNotEmpty() } ?: listOf(
        "http://api-server-01.example",
        "http://api-server-02.example",
        "http://api-server-03.example",
        "http://api-server-04.example",
        "http://api-server-05.example",
        "http://api-server-06.example",
        "http://api-server-07.example",
        "http://api-server-08.example",
        "http://api-server-09.example",
        "https://api-server-10.example"
    )
}
