package com.zaldetra.iptv.windows.network

import com.zaldetra.iptv.windows.config.ActiveFlavor
import org.json.JSONObject
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM, layout: iv(12) + authTag(16) + ciphertext → Base64url (fără padding).
 *
 * Cheia vine din [ActiveFlavor.aesKey].
 */
object CloudCrypto {

    private val secureRng = SecureRandom()
    private val urlEnc    = Base64.getUrlEncoder().withoutPadding()
    private val urlDec    = Base64.getUrlDecoder()

    private val KEY: ByteArray get() = ActiveFlavor.aesKey

    fun b64uEncode(data: ByteArray): String = urlEnc.encodeToString(data)
    fun b64uDecode(s: String): ByteArray = urlDec.decode(s)

    fun encrypt(text: String): String {
        val iv = ByteArray(12).also { secureRng.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(KEY, "AES"), GCMParameterSpec(128, iv))
        val encrypted = cipher.doFinal(text.toByteArray(Charsets.UTF_8))
        // JCA appends the 16-byte tag at end; output layout is iv+tag+ciphertext
        val out = ByteArray(12 + encrypted.size)
        System.arraycopy(iv, 0, out, 0, 12)
        System.arraycopy(encrypted, encrypted.size - 16, out, 12, 16)   // authTag
        System.arraycopy(encrypted, 0, out, 28, encrypted.size - 16)    // ciphertext
        return b64uEncode(out)
    }

    fun decrypt(b64u: String): String {
        val combined = b64uDecode(b64u)
        require(combined.size >= 29) { "Payload prea scurt (${combined.size} bytes)" }
        val iv     = combined.copyOfRange(0, 12)
        val tag    = combined.copyOfRange(12, 28)
        val cipher = combined.copyOfRange(28, combined.size)
        // Java GCM: ciphertext + tag (concatenated)
        val input  = cipher + tag
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(KEY, "AES"), GCMParameterSpec(128, iv))
        return String(c.doFinal(input), Charsets.UTF_8)
    }

    fun decryptJson(b64u: String): JSONObject? = try {
        if (b64u.isBlank()) null else JSONObject(decrypt(b64u))
    } catch (e: Exception) {
        null
    }

    /**
     * Construiește body-ul criptat. Adaugă automat câmpul `ts` (epoch secunde).
     * Valorile sunt serializate ca:
     *   - String  → valoare JSON cu ghilimele
     *   - Int / Long / Boolean → valoare nativă (fără ghilimele)
     *   - null → ignorată
     *   - altele → toString()
     */
    fun buildPayload(vararg pairs: Pair<String, Any?>): String {
        val json = JSONObject().apply {
            pairs.forEach { (k, v) ->
                when (v) {
                    is String  -> put(k, v)
                    is Int     -> put(k, v)
                    is Long    -> put(k, v)
                    is Boolean -> put(k, v)
                    null       -> Unit
                    else       -> put(k, v.toString())
                }
            }
            put("ts", System.currentTimeMillis() / 1000L)
        }
        return encrypt(json.toString())
    }
}
