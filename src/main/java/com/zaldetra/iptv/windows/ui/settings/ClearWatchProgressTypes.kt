/*
 * Deletes the chosen watch-progress types on the IO dispatcher. It then passes the history counts
 * state to reloadHistCounts and sets the success message.
 */
package com.zaldetra.iptv.windows.ui.settings

import androidx.compose.runtime.MutableState
import com.zaldetra.iptv.windows.data.repository.WatchProgressRepository
import com.zaldetra.iptv.windows.ui.strings.AppStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearWatchProgressTypes(
    strings: AppStrings,
    types: Set<String>,
    repository: WatchProgressRepository,
    scope: CoroutineScope,
    histCounts: MutableState<Map<String, Int>>,
    actionMessage: MutableState<String>
) {
    // The reload and the message wait until this block returns. An empty set deletes nothing but
    // still shows the success message.
    withContext(Dispatchers.IO) {
        deleteWatchProgressTypes(types, repository)
    }
    reloadHistCounts(scope, repository, histCounts)
    actionMessage.value = strings.histDeletedSuccess
}
