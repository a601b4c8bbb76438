/*
 * Bundles profile, favorite and progress lists into one value; equality compares list contents.
 */
package com.zaldetra.iptv.windows.data.model

data class SyncPayload(
    val profiles: List<SyncProfile>,
    val favorites: List<SyncFavorite>,
    val progress: List<SyncProgress>
)
