/*
 * Calls deleteByType once per type in the set, so an empty set deletes nothing.
 */
package com.zaldetra.iptv.windows.ui.settings

import com.zaldetra.iptv.windows.data.repository.WatchProgressRepository

internal fun deleteWatchProgressTypes(
    types: Set<String>,
    repository: WatchProgressRepository
) {
    types.forEach { type -> repository.deleteByType(type) }
}
