/*
 * Holds one archive date as a value string plus display text.
 */
package com.zaldetra.iptv.windows.ui.tvarchive

data class ArchiveDate(
    val date: String,
    val displayDate: String
)
