/*
 * Holds one programme guide entry whose timestamps are strings of Unix seconds, and derives a
 * decoded title, a local time range and an airing flag from them.
 */
package com.zaldetra.iptv.windows.data.model

import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Single EPG programme entry.
 */
@Serializable
data class XtreamEpgEntry(
    val id:              String? = null,
    val title:           String? = null,
    val description:     String? = null,
    val start:           String? = null,
    val end:             String? = null,
    @SerialName("start_timestamp") val startTimestamp: String? = null,
    @SerialName("stop_timestamp")  val stopTimestamp:  String? = null,
) {
    // Title is Base64-encoded; falls back to the raw title if decoding fails
    fun decodedTitle(): String {
        return try {
            // A null, empty or whitespace-only title yields an empty string, not the raw title.
            if (!title.isNullOrBlank()) {
                String(Base64.getDecoder().decode(title), Charsets.UTF_8)
            } else ""
        } catch (_: Exception) {
            title ?: ""
        }
    }

    val timeRange: String get() {
        val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
        // Seconds become milliseconds and are formatted in the default time zone. Unparseable
        // values are dropped, so one timestamp gives a lone time and none gives "". For example,
        // 3600 and 7200 give "01:00 - 02:00" in UTC.
        val s = startTimestamp?.toLongOrNull()?.let { fmt.format(Date(it * 1000)) }
        val e = stopTimestamp?.toLongOrNull()?.let { fmt.format(Date(it * 1000)) }
        return listOfNotNull(s, e).joinToString(" - ")
    }

    // Counts as airing until 900 seconds after the stop timestamp
    val isCurrentlyAiring: Boolean get() {
        val start = startTimestamp?.toLongOrNull() ?: return false
        val stop  = stopTimestamp?.toLongOrNull()  ?: return false
        val now   = System.currentTimeMillis() / 1000
        // The range is inclusive: with start 1000 and stop 2000, a time of 2900 counts as airing
        // but 2901 does not.
        return now in start..(stop + 900)
    }
}
