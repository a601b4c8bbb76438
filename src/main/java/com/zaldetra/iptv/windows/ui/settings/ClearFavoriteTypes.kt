/*
 * Deletes the chosen favorite types on the IO dispatcher. It then hands the counts state to
 * reloadFavCounts and sets the success message.
 */
package com.zaldetra.iptv.windows.ui.settings

import androidx.compose.runtime.MutableState
import com.zaldetra.iptv.windows.data.repository.FavoritesRepository
import com.zaldetra.iptv.windows.ui.strings.AppStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearFavoriteTypes(
    strings: AppStrings,
    types: Set<String>,
    repository: FavoritesRepository,
    scope: CoroutineScope,
    favCounts: MutableState<Map<String, Int>>,
    actionMessage: MutableState<String>
) {
    // withContext suspends until every deletion finishes, so the reload below starts only after
    // the repository has changed.
    withContext(Dispatchers.IO) {
        deleteFavoritesByType(types, repository)
    }
    reloadFavCounts(scope, repository, favCounts)
    actionMessage.value = strings.favDeletedSuccess
}
