/*
 * Holds an update's version name and code, download URL, optional hash and notes, and force flag.
 */
package com.zaldetra.iptv.windows.update

data class DesktopUpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val downloadUrl: String,
    val sha256: String?,
    val releaseNotes: String?,
    val forceUpdate: Boolean,
)
