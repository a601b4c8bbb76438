/*
 * Creates a profile on the IO dispatcher, then passes the scope, the manager and the Compose state
 * holder to reload.
 */
package com.zaldetra.iptv.windows.ui.profiles

import androidx.compose.runtime.MutableState
import com.zaldetra.iptv.windows.data.local.entity.ProfileEntity
import com.zaldetra.iptv.windows.data.repository.ProfileManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun createProfileAndReload(
    profileManager: ProfileManager,
    name: String,
    emoji: String,
    color: Long,
    scope: CoroutineScope,
    profilesState: MutableState<List<ProfileEntity>>
) {
    // withContext suspends until the write finishes on IO, so reload always comes after it; an
    // exception from createProfile propagates out and reload is skipped.
    withContext(Dispatchers.IO) { profileManager.createProfile(name, emoji, color) }
    reload(scope, profileManager, profilesState)
}
