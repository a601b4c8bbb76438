package com.zaldetra.iptv.windows.data.repository

import com.zaldetra.iptv.windows.config.ActiveFlavor
import com.zaldetra.iptv.windows.data.model.UserSession
import com.zaldetra.iptv.windows.device.DeviceFingerprint
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.prefs.Preferences
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Almacena credenciales encriptadas usando [Preferences] (backed by Windows Registry on Windows).
 *
 * La contraseña se cifra con AES/GCM usando un HWID derivado + clave del proyecto.
 *
 * Preferences are namespaced per [ActiveFlavor].
 */
class CredentialsManager {
    /**
     * The node path includes the flavor id, so each flavor reads and writes its own separate set
     * of keys.
     */
    private val prefs: Preferences =
        Preferences.userRoot().node("com/zaldetra/iptv/windows/${ActiveFlavor.flavorId}")

    fun saveSession(session: UserSession) {
        prefs.put(KEY_SERVER, session.serverUrl)
        prefs.put(KEY_USER, session.username)
        // The stored password is Base64 of a 12-byte IV followed by the GCM ciphertext. A new
        // random IV is drawn on every save, so saving the same password twice stores different
        // strings.
        prefs.put(KEY_PASS, encrypt(session.password))
        prefs.put(KEY_STATUS, session.status)
        // A null expiry or max-connections value removes the old key, so a value from an earlier
        // session is not read back by a later getSession.
        session.expDate?.let { prefs.put(KEY_EXP, it) } ?: prefs.remove(KEY_EXP)
        session.maxConnections?.let { prefs.put(KEY_MAX_CON, it) } ?: prefs.remove(KEY_MAX_CON)
        prefs.putBoolean(KEY_LOGGED, true)
        prefs.flush()
    }

    /**
     * Returns null unless the flag is true and both server and username are non-blank. A missing
     * status reads back as "Active".
     */
    fun getSession(): UserSession? {
        if (!prefs.getBoolean(KEY_LOGGED, false)) return null

        val server = prefs.get(KEY_SERVER, "")
        if (server.isBlank()) return null
        val user = prefs.get(KEY_USER, "")
        if (user.isBlank()) return null

        val encryptedPass = prefs.get(KEY_PASS, "")
        // If decryption fails, the stored string itself becomes the password. This covers values
        // the encrypt fallback stored in plain form, and keys derived from another device id. An
        // empty stored value fails decryption and yields an empty password.
        val password = decrypt(encryptedPass) ?: encryptedPass

        return UserSession(
            serverUrl = server,
            username = user,
            password = password,
            expDate = prefs.get(KEY_EXP, null),
            status = prefs.get(KEY_STATUS, "Active"),
            maxConnections = prefs.get(KEY_MAX_CON, null),
        )
    }

    /**
     * Runs the same checks as getSession but skips decryption.
     */
    fun hasSession(): Boolean =
        prefs.getBoolean(KEY_LOGGED, false) &&
            prefs.get(KEY_SERVER, "").isNotBlank() &&
            prefs.get(KEY_USER, "").isNotBlank()

    fun clearSession() {
        val keys =
            listOf(
                KEY_SERVER,
                KEY_USER,
                KEY_PASS,
                KEY_EXP,
                KEY_STATUS,
                KEY_MAX_CON,
                KEY_FORCED_DNS,
                KEY_CLOUD_DNS,
            )
        // Also clears the forced DNS and the cloud DNS list, but leaves the parental PIN in place.
        keys.forEach { prefs.remove(it) }
        // Writes false rather than removing the flag; hasSession and getSession treat both the
        // same way.
        prefs.putBoolean(KEY_LOGGED, false)
        prefs.flush()
    }

    fun saveForcedDns(dns: String?) {
        // A null or blank value clears the override, so getForcedDns then returns null.
        if (dns.isNullOrBlank()) prefs.remove(KEY_FORCED_DNS) else prefs.put(KEY_FORCED_DNS, dns)
        prefs.flush()
    }

    fun getForcedDns(): String? = prefs.get(KEY_FORCED_DNS, null)?.takeIf { it.isNotBlank() }

    fun saveCloudDnsList(list: List<String>) {
        // Entries are joined with commas, so an entry that contains a comma comes back split. An
        // empty list removes the key.
        if (list.isEmpty()) prefs.remove(KEY_CLOUD_DNS) else prefs.put(KEY_CLOUD_DNS, list.joinToString(","))
        prefs.flush()
    }

    /**
     * A missing key splits into one blank item, which the filter drops, giving an empty list. For
     * example, " a , ,b" yields [a, b].
     */
    fun getCloudDnsList(): List<String> =
        prefs
            .get(KEY_CLOUD_DNS, "")
            .split(",")
            .map { it.trim() }
            .filter { it.isNotBlank() }

    // ── PIN de control parental ──

    fun savePin(pin: String) {
        // The PIN is stored as given, without going through encrypt.
        prefs.put(KEY_PIN, pin)
        prefs.flush()
    }

    fun getPin(): String {
        // A missing or blank PIN falls back to "0000".
        return prefs.get(KEY_PIN, "0000").ifBlank { "0000" }
    }

    // ── Encriptación ──

    private fun deriveKey(): SecretKeySpec {
        // The key depends on the device id, so a password saved on one machine does not decrypt on
        // another.
        val hwid = DeviceFingerprint.rawId
        val seed = hwid + "bmc-iptv-2026"
        val digest = MessageDigest.getInstance("SHA-256")
        // SHA-256 gives 32 bytes, so the cipher uses a 256-bit AES key.
        val keyBytes = digest.digest(seed.toByteArray(Charsets.UTF_8))
        return SecretKeySpec(keyBytes, "AES")
    }

    private fun encrypt(value: String): String {
        return try {
            // decrypt relies on this fixed 12-byte length to split the IV from the stored bytes.
            val iv = ByteArray(12)
            SecureRandom().nextBytes(iv)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(), GCMParameterSpec(128, iv))
            val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
            // The IV comes first, then the ciphertext with the 128-bit tag that doFinal appends.
            Base64.getEncoder().encodeToString(iv + encrypted)
        } catch (_: Exception) {
            // On any exception the plain value is returned and stored as is.
            value
        }
    }

    private fun decrypt(encoded: String): String? {
        return try {
            val combined = Base64.getDecoder().decode(encoded)
            val iv = combined.sliceArray(0..11)
            // doFinal checks the tag and throws on a mismatch, which makes this method return
            // null.
            val ciphertext = combined.sliceArray(12 until combined.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(), GCMParameterSpec(128, iv))
            String(cipher.doFinal(ciphertext), Charsets.UTF_8)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Changing a key name leaves values already stored under the old name unread.
     */
    companion object {
        private const val KEY_SERVER = "server_url"
        private const val KEY_USER = "username"
        private const val KEY_PASS = "password"
        private const val KEY_LOGGED = "is_logged_in"
        private const val KEY_EXP = "exp_date"
        private const val KEY_STATUS = "status"
        private const val KEY_MAX_CON = "max_connections"
        private const val KEY_FORCED_DNS = "forced_dns"
        private const val KEY_CLOUD_DNS = "cloud_dns"
        private const val KEY_PIN = "parental_pin"
    }
}
