package com.zaldetra.iptv.windows

import androidx.compose.runtime.MutableState
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent

class KeyToggleListener(
    private val fullscreenState: MutableState<Boolean>,
) : KeyAdapter() {

    override fun keyPressed(e: KeyEvent) {
        // Only F11 matters; each press turns fullscreen on or off.
        if (e.keyCode == KeyEvent.VK_F11) {
            fullscreenState.value = !fullscreenState.value
        }
    }
}
