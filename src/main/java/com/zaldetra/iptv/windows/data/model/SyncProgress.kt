/*
 * One profile's playback state for a media item; progressPercent is passed in, not computed here.
 */
package com.zaldetra.iptv.windows.data.model

data class SyncProgress(
    val profileDataKey: String,
    val mediaId: String,
    val mediaType: String,
    val positionMs: Long,
    val durationMs: Long,
    val progressPercent: Float,
    val lastWatched: Long,
    val parentId: String
)
