package com.zaldetra.iptv.windows.data.local.entity

/**
 * Holds one profiles row in memory, with defaults for a new profile and createdAt in milliseconds
 * like the table column.
 */
data class ProfileEntity(
    val id: String,
    val accountUsername: String,
    val displayName: String,
    val profileDataKey: String,
    val avatarEmoji: String = "👤",
    val avatarColor: Long = 0xFF5454AC,
    val isMain: Boolean = false,
    val sortOrder: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
)
