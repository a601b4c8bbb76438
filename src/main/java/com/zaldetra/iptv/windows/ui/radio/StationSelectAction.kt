/*
 * Click action that only marks its station as selected and leaves the playback states untouched;
 * selecting it again writes the same value.
 */
package com.zaldetra.iptv.windows.ui.radio

import androidx.compose.runtime.MutableState

import com.zaldetra.iptv.windows.data.model.XtreamLiveStream

internal class StationSelectAction(
    private val station: XtreamLiveStream,
    private val selectedStation: MutableState<XtreamLiveStream?>,
) : () -> Unit {
    override fun invoke() {
        selectedStation.value = station
    }
}
