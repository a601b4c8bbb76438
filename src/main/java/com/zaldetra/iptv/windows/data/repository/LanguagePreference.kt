/*
 * Holds the UI language as Compose state. It is read once from a file in the home directory, and
 * any value other than "ro" or "en" falls back to "ro".
 */
package com.zaldetra.iptv.windows.data.repository

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import java.io.File

object LanguagePreference {
    private val file = File(System.getProperty("user.home"), ".bmc_app_lang")
    val language: MutableState<String> = mutableStateOf(load())

    private fun load(): String {
        return try {
            val lang = file.readText().trim()
            if (lang in listOf("ro", "en")) lang else "ro"
        } catch (e: Exception) { "ro" }
    }

    /**
     * Updates the state before writing the file, so a failed write still changes the language for
     * the current run.
     */
    fun set(lang: String) {
        language.value = lang
        try { file.writeText(lang) } catch (_: Exception) {}
    }
}
