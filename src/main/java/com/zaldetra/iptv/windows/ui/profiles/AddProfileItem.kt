/*
 * Fills one lazy-list item by passing the add callback to AddProfileCard.
 */
package com.zaldetra.iptv.windows.ui.profiles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.AddProfileItem(onAddProfile: () -> Unit) {
    AddProfileCard(onAddProfile)
}
