package com.zaldetra.iptv.windows.data.model

/**
 * Favorito transferido no sync na nuvem.
 */
data class SyncFavorite(
    val profileDataKey: String,
    val mediaId: String,
    val mediaType: String,
    val name: String,
    val posterUrl: String?,
    val createdAt: Long,
    val deletedAt: Long?
)
