package com.zaldetra.iptv.windows.data.model

// ==================== Auth Models ====================

data class UserSession(
    val serverUrl: String,
    val username: String,
    val password: String,
    val expDate: String? = null,
    val status: String = "Active",
    val maxConnections: String? = null
)
