package com.zaldetra.iptv.windows.device

import com.zaldetra.iptv.windows.config.ActiveFlavor
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.prefs.Preferences

/**
 * Computes a stable machine fingerprint for the desktop app and derives the
 * human-typeable device code (e.g. "KJPA-LMNP-4567") from it.
 *
 * Inputs that contribute to the raw ID:
 *  • OS name + version
 *  • User name (so two users on the same machine don't collide)
 *  • All non-loopback network interface MAC addresses
 *
 * The raw ID is SHA-256'd and rendered as a hex string.
 */
object DeviceFingerprint {

    private val prefs: Preferences by lazy {
        // The flavor id in the node path gives each flavor its own stored ID and code.
        Preferences.userRoot().node("com/zaldetra/iptv/windows/${ActiveFlavor.flavorId}/device")
    }

    /**
     * Stable ID — the SHA-256 of the hardware/OS/user inputs.
     * Cached in `Preferences` after first compute. Used to derive the
     * device code so the code is stable across sessions on the same machine.
     */
    val rawId: String by lazy {
        // A stored value always wins, so later hardware or user changes never alter the ID unless
        // the key is removed.
        prefs.get("raw_id", null) ?: run {
            val computed = computeRawId()
            prefs.put("raw_id", computed); prefs.flush()
            computed
        }
    }

    /** Same value as [rawId]. */
    val shortId: String
        get() = rawId

    /** Human-typeable 12-char code with dashes for display. */
    val deviceCode: String by lazy {
        // Derive code from rawId and cache it, so the code stays the same
        // across sessions on the same machine.
        prefs.get("device_code_v2", null) ?: run {
            // The code hashes rawId again, so it follows the cached rawId rather than the current
            // hardware.
            val code = generateDeviceCode(rawId)
            prefs.put("device_code_v2", code); prefs.flush()
            code
        }
    }

    val platform: String by lazy {
        val os = System.getProperty("os.name", "Windows").lowercase()
        when {
            os.contains("win") -> "windows"
            os.contains("mac") -> "macos"
            os.contains("nux") -> "linux"
            else -> "desktop"
        }
    }

    val model: String by lazy {
        val os = System.getProperty("os.name", "Windows")
        val osName = when {
            os.contains("win", ignoreCase = true) -> "Windows"
            os.contains("mac", ignoreCase = true) -> "macOS"
            os.contains("nux", ignoreCase = true) -> "Linux"
            else -> "Desktop"
        }
        // Both amd64 and x86_64 are reported as x64.
        val arch = System.getProperty("os.arch", "x64")
        "$osName-${arch.replace("amd64","x64").replace("x86_64","x64")}"
    }

    // Uppercase letters and digits without the easily confused I, L, O, 0 and 1.
    private const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

    private fun computeRawId(): String {
        val sb = StringBuilder()
        sb.append(System.getProperty("os.name", "?")).append("|")
        sb.append(System.getProperty("os.version", "?")).append("|")
        sb.append(System.getProperty("user.name", "?")).append("|")
        // If enumeration throws, no MACs are appended and the hash covers only the OS and user
        // fields.
        try {
            NetworkInterface.getNetworkInterfaces()?.iterator()?.asSequence()
                ?.filter { !it.isLoopback && it.hardwareAddress != null }
                ?.mapNotNull { it.hardwareAddress }
                ?.map { mac -> mac.joinToString(":") { b -> "%02X".format(b) } }
                ?.sorted()
                ?.forEach { mac -> sb.append(mac).append("|") }
        } catch (_: Exception) { /* fall through with what we have */ }

        val sha = MessageDigest.getInstance("SHA-256").digest(sb.toString().toByteArray())
        return sha.joinToString("") { "%02x".format(it) }
    }

    /** 12 chars picked from the first 12 bytes of SHA256(inputId), formatted as XXXX-XXXX-XXXX. */
    private fun generateDeviceCode(inputId: String): String {
        val sha = MessageDigest.getInstance("SHA-256").digest(inputId.toByteArray())
        val sb = StringBuilder(12)
        for (i in 0 until 12) {
            // Use byte values mod alphabet length, picking the next char.
            val byte = sha[i].toInt() and 0xFF
            // ALPHABET has 31 chars, so a byte of 200 gives 200 % 31 = 14, which is 'R'.
            sb.append(ALPHABET[byte % ALPHABET.length])
        }
        val raw = sb.toString()
        return "${raw.substring(0, 4)}-${raw.substring(4, 8)}-${raw.substring(8, 12)}"
    }
}
