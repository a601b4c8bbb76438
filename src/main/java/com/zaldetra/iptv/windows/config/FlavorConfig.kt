package com.zaldetra.iptv.windows.config

/**
 * Interface for flavor configuration.
 * Each flavor variant provides its own implementation.
 */
interface FlavorConfig {
    val flavorId: String
    val appName: String
    /**
     * Defaults to appName, so a flavor that does not override it shares one value for both.
     */
    val winPackageName: String get() = appName
    val backendUrl: String
    val aesKey: ByteArray
    val hasSync: Boolean
    val userAgentTag: String
    val colors: BrandColors
    val dbName: String
}
