/*
 * Returns the trimmed public IP text, or a fixed string on any exception.
 */
package com.zaldetra.iptv.windows.ui.settings

import java.net.URL

fun fetchPublicIp(): String {
    return try {
        URL("https://api4.my-ip.io/ip.txt").readText().trim()
    } catch (e: Exception) {
        "Indisponibil"
    }
}
