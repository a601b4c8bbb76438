/*
 * Deletes a profile by its id on the IO dispatcher, then calls reload with the same scope, manager
 * and state.
 */
package com.zaldetra.iptv.windows.ui.profiles

import androidx.compose.runtime.MutableState
import com.zaldetra.iptv.windows.data.local.entity.ProfileEntity
import com.zaldetra.iptv.windows.data.repository.ProfileManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteProfileAndReload(
    profileManager: ProfileManager,
    target: ProfileEntity,
    scope: CoroutineScope,
    profilesState: MutableState<List<ProfileEntity>>
) {
    // Only target.id is passed on; reload waits for this block, and a failure here propagates out
    // before reload runs.
    withContext(Dispatchers.IO) { profileManager.deleteProfile(target.id) }
    reload(scope, profileManager, profilesState)
}
