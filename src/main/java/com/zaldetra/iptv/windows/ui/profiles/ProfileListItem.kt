/*
 * Renders the profile at index i as a ProfileCard, marked active when its id equals activeId, with
 * editMode passed through.
 */
package com.zaldetra.iptv.windows.ui.profiles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zaldetra.iptv.windows.data.local.entity.ProfileEntity

@Composable
internal fun LazyItemScope.ProfileListItem(
    items: List<ProfileEntity>,
    activeId: String,
    editMode: Boolean,
    onSelect: (ProfileEntity) -> Unit,
    onDelete: (ProfileEntity) -> Unit,
    i: Int,
) {
    val profile = items[i]
    // remember, keyed on each callback and the profile, keeps the same action objects across
    // recompositions until one of them changes.
    ProfileCard(
        entity = profile,
        isActive = profile.id == activeId,
        isEditing = editMode,
        onClick = remember(onSelect, profile) { SelectProfileAction(onSelect, profile) },
        onDelete = remember(onDelete, profile) { DeleteProfileAction(onDelete, profile) },
    )
}
