/*
 * Synchronous wrapper over ensureMainProfileExists; it runs on whatever thread calls it.
 */
package com.zaldetra.iptv.windows.ui.profiles

import com.zaldetra.iptv.windows.data.repository.ProfileManager

internal fun ensureMainProfile(profileManager: ProfileManager) {
    profileManager.ensureMainProfileExists()
}
