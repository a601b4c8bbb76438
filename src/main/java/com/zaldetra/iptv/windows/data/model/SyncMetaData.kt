/*
 * Holds a data flag, nullable hash and model, and a Long timestamp.
 */
package com.zaldetra.iptv.windows.data.model

data class SyncMetaData(
    val hasData: Boolean,
    val hash: String?,
    val model: String?,
    val syncedAt: Long
)
