package com.zaldetra.iptv.windows.ui.profiles

import com.zaldetra.iptv.windows.data.local.entity.ProfileEntity

/**
 * Click action that hands [profile] to [onSelect].
 */
internal class SelectProfileAction(
    private val onSelect: (ProfileEntity) -> Unit,
    private val profile: ProfileEntity,
) : () -> Unit {
    /**
     * Always passes the profile captured at construction, not whatever sits in the list later.
     */
    override fun invoke() {
        onSelect(profile)
    }
}
