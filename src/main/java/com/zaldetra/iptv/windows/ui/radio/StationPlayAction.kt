/*
 * Click action that first marks its station selected, then hands it to playStation with the shared
 * playing states, so playing a card also selects it.
 */
package com.zaldetra.iptv.windows.ui.radio

import androidx.compose.runtime.MutableState

import com.zaldetra.iptv.windows.data.model.XtreamLiveStream
import com.zaldetra.iptv.windows.player.VlcjPlayerManager

internal class StationPlayAction(
    private val station: XtreamLiveStream,
    private val selectedStation: MutableState<XtreamLiveStream?>,
    private val viewModel: RadioViewModel,
    private val playerManager: VlcjPlayerManager,
    private val playingState: MutableState<XtreamLiveStream?>,
    private val isPlaying: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectedStation.value = station
        playStation(viewModel, playerManager, playingState, isPlaying, station)
    }
}
