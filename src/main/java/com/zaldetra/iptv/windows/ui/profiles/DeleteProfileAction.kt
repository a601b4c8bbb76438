package com.zaldetra.iptv.windows.ui.profiles

import com.zaldetra.iptv.windows.data.local.entity.ProfileEntity

/**
 * Click action that hands [profile] to [onDelete].
 */
internal class DeleteProfileAction(
    private val onDelete: (ProfileEntity) -> Unit,
    private val profile: ProfileEntity,
) : () -> Unit {
    /**
     * Forwards the captured profile unchanged, so onDelete decides what deletion actually does.
     */
    override fun invoke() {
        onDelete(profile)
    }
}
