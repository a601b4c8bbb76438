package com.zaldetra.iptv.windows

import androidx.compose.runtime.MutableState
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent

class KeyToggleListener(
    private val menuVisible: MutableState<Boolean>,
) : KeyAdapter() {

    override fun keyPressed(e: KeyEvent) {
        // Only F11 matters; each press flips the menu between shown and hidden.
        if (e.keyCode == KeyEvent.VK_F11) {
            menuVisible.value = !menuVisible.value
        }
    }
}
