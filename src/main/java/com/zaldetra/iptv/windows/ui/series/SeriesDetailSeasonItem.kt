/*
 * Renders one season as a filter chip at a list index. The chip is selected when the season equals
 * the UI state's selected season, and a click reports that season through onSelectSeason.
 */
package com.zaldetra.iptv.windows.ui.series

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import com.zaldetra.iptv.windows.ui.theme.AppColors

internal class SeriesDetailSeasonItem(
    private val items: List<Int>,
    private val uiState: SeriesUiState,
    private val onSelectSeason: (Int) -> Unit,
) {
    /**
     * @param index the index of the item for which to provide content
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val season = items[index]
        val selected = season == uiState.selectedSeason
        // Keyed on the callback and the season, so the click lambda is rebuilt only when either of
        // them changes.
        val onClick: () -> Unit = remember(onSelectSeason, season) {
            { onSelectSeason(season) }
        }
        FilterChip(
            selected,
            onClick,
            label = {
                Text(if (season > 0) "Season $season" else "Specials")
            },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = AppColors.accent,
                selectedLabelColor = Color.White,
            ),
        )
    }
}
