/*
 * Returns getProfiles() synchronously without switching dispatcher, so the caller picks the
 * thread.
 */
package com.zaldetra.iptv.windows.ui.profiles

import com.zaldetra.iptv.windows.data.local.entity.ProfileEntity
import com.zaldetra.iptv.windows.data.repository.ProfileManager

internal fun loadProfiles(profileManager: ProfileManager): List<ProfileEntity> =
    profileManager.getProfiles()
