/*
 * Supplies the one FlavorConfig the app reads: naming, database file, backend address, sync
 * switch, user-agent tag and brand palette, all fixed when the object is first touched.
 */
package com.zaldetra.iptv.windows.config

import androidx.compose.ui.graphics.Color

/**
 * The flavor this build runs as. The backend URL can be pointed elsewhere with the system
 * property `iptv.backend` or the environment variable `IPTV_BACKEND_URL`.
 */
object ActiveFlavor : FlavorConfig {
    override val flavorId: String = "zaldetra"
    override val appName: String = "Zaldetra"
    override val dbName: String = "zaldetra_iptv.db"
    /**
     * Precedence is system property, then environment variable, then the built-in default. A
     * property set to an empty string is not null, so it still wins and gives an empty URL.
     * trimEnd applies to whichever value wins, so a value ending in two slashes loses both.
     */
    override val backendUrl: String =
        (System.getProperty("iptv.backend") ?: System.getenv("IPTV_BACKEND_URL") ?: "https://cloud.zaldetra.example")
            .trimEnd('/')
    override val aesKey: ByteArray = "zaldetra-cloud-sync-aes256-key!!".toByteArray(Charsets.UTF_8)
    override val hasSync: Boolean = true
    override val userAgentTag: String = "ZaldetraIPTV-Windows"
    override val colors: BrandColors = BrandColors(
        accent = Color(0xFF5454AC),
        accentMid = Color(0xFF6A6AC8),
        accentLight = Color(0xFF9A9AE6),
        accentAlt = Color(0xFFE0A030),
        bgBase = Color(0xFF0B0B14),
        bgSurface = Color(0xFF14141F),
        bgElevated = Color(0xFF1C1C2B),
        bgCard = Color(0xFF222233),
        bgRich = Color(0xFF2A2A40),
        loginStart = Color(0xFF1A1A3A),
        loginCenter = Color(0xFF101024),
        loginEnd = Color(0xFF08080F),
        btnStart = Color(0xFF5454AC),
        btnCenter = Color(0xFF6A6AC8),
        btnEnd = Color(0xFF8080DC),
        pageBgStart = Color(0xFF0B0B14),
        pageBgMid = Color(0xFF111122),
        pageBgEnd = Color(0xFF0B0B14),
    )
}
