/*
 * Calls clearByType once per type in the set, so an empty set clears nothing.
 */
package com.zaldetra.iptv.windows.ui.settings

import com.zaldetra.iptv.windows.data.repository.FavoritesRepository

internal fun deleteFavoritesByType(
    types: Set<String>,
    repository: FavoritesRepository
) {
    types.forEach { type -> repository.clearByType(type) }
}
