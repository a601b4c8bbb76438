package com.zaldetra.iptv.windows

import androidx.compose.ui.window.FrameWindowScope
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.SwingUtilities
import kotlin.jvm.internal.Ref

class ResizeValidator(
    private val iconifiedFlag: Ref.BooleanRef,
    private val windowScope: FrameWindowScope,
) : ComponentAdapter() {

    override fun componentResized(e: ComponentEvent) {
        // While the window is iconified, resize events are ignored entirely.
        if (iconifiedFlag.element) return
        val width = windowScope.window.width
        val height = windowScope.window.height
        // Revalidate only for a real (non-collapsed) size
        if (width > 1 && height > 1) {
            // Deferred to a later event-thread turn, so validation runs after the current resize
            // event has finished.
            SwingUtilities.invokeLater { validateWindow(windowScope) }
        }
    }

    private fun validateWindow(scope: FrameWindowScope) {
        scope.window.validate()
    }
}
