/*
 * Updates a profile's name, emoji and color by id on the IO dispatcher, then calls reload with the
 * scope, manager and state.
 */
package com.zaldetra.iptv.windows.ui.profiles

import androidx.compose.runtime.MutableState
import com.zaldetra.iptv.windows.data.local.entity.ProfileEntity
import com.zaldetra.iptv.windows.data.repository.ProfileManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateProfileAndReload(
    profileManager: ProfileManager,
    target: ProfileEntity,
    name: String,
    emoji: String,
    color: Long,
    scope: CoroutineScope,
    profilesState: MutableState<List<ProfileEntity>>
) {
    // Only the id is read from target; reload starts after this block returns, and an exception
    // here skips it.
    withContext(Dispatchers.IO) { profileManager.updateProfile(target.id, name, emoji, color) }
    reload(scope, profileManager, profilesState)
}
