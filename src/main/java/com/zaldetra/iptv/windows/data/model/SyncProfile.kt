package com.zaldetra.iptv.windows.data.model

// ==================== Sync Payload ====================

data class SyncProfile(
    val id: String,
    val displayName: String,
    val profileDataKey: String,
    val avatarEmoji: String,
    val avatarColor: Long,
    val isMain: Boolean,
    val sortOrder: Int,
    val createdAt: Long
)
