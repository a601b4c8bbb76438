package com.zaldetra.iptv.windows.config

/**
 * App-wide constants.
 */
object AppConfig {
    /** Sent with every HTTP request and given to VLC as :http-user-agent. */
    val USER_AGENT: String = "${ActiveFlavor.userAgentTag}/1.0"
}
