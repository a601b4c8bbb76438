/*
 * One archive program: title, time strings, start timestamp and duration.
 */
package com.zaldetra.iptv.windows.ui.tvarchive

data class ArchiveProgram(
    val title: String,
    val startTime: String,
    val endTime: String,
    val startTimestamp: Long,
    val duration: Int
)
