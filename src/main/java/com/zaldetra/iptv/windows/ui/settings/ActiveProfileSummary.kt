package com.zaldetra.iptv.windows.ui.settings

import com.zaldetra.iptv.windows.data.local.entity.ProfileEntity
import com.zaldetra.iptv.windows.data.repository.ProfileManager

/**
 * Derives the user-facing summary of the active profile: its display name
 * (falling back to the first profile, then "Principal") and the number of
 * profiles on the account.
 */
internal fun activeProfileSummary(profileManager: ProfileManager): Pair<String, Int> {
    // When activeId matches no profile, the first profile's name is used instead.
    val profiles = profileManager.getProfiles()
    val activeId = profileManager.getActiveProfileId()
    val activeName = profiles.firstOrNull { it.id == activeId }
        ?.displayName
        ?: profiles.firstOrNull()?.displayName
        ?: "Principal"
    // An empty profile list yields ("Principal", 0).
    return activeName to profiles.size
}
