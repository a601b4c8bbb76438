/*
 * Renders one grid cell: reads the station at the index, derives its selected and playing flags
 * from shared Compose states, and passes remembered click actions to RadioStationCard. Reading
 * those states here makes the cell recompose when they change.
 */
package com.zaldetra.iptv.windows.ui.radio

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zaldetra.iptv.windows.data.model.XtreamLiveStream
import com.zaldetra.iptv.windows.player.VlcjPlayerManager

/** Grid item content: renders the station at an index with [remember]ed select and play actions. */
class StationItem(
    private val items: List<XtreamLiveStream>,
    private val viewModel: RadioViewModel,
    private val playerManager: VlcjPlayerManager,
    private val selectedStation: MutableState<XtreamLiveStream?>,
    private val playingState: MutableState<XtreamLiveStream?>,
    private val isPlaying: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val station = items[index]
        // Matches by streamId, so a different object with the same id still counts as selected.
        val selected = station.streamId == selectedStation.value?.streamId
        // Both checks are needed: with playingState on this station but isPlaying false, the card
        // shows as not playing.
        val playing = station.streamId == playingState.value?.streamId && isPlaying.value
        // Remembering keeps the same action objects across recompositions until a key changes.
        val onSelect = remember(station) { StationSelectAction(station, selectedStation) }
        val onPlay = remember(station, viewModel, playerManager) {
            StationPlayAction(
                station,
                selectedStation,
                viewModel,
                playerManager,
                playingState,
                isPlaying,
            )
        }
        RadioStationCard(
            station = station,
            isSelected = selected,
            isPlaying = playing,
            onSelect = onSelect,
            onPlay = onPlay,
        )
    }
}
