/*
 * Records whether the frame is minimized in a shared boolean ref. When the frame is restored, it
 * clears the flag and schedules a validate and repaint of the frame.
 */
package com.zaldetra.iptv.windows

import androidx.compose.ui.window.FrameWindowScope
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.SwingUtilities
import kotlin.jvm.internal.Ref

class IconifyListener(
    private val iconifiedFlag: Ref.BooleanRef,
    private val windowScope: FrameWindowScope,
) : WindowAdapter() {

    override fun windowIconified(e: WindowEvent) {
        iconifiedFlag.element = true
    }

    override fun windowDeiconified(e: WindowEvent) {
        iconifiedFlag.element = false
        // invokeLater runs the relayout on the Swing event thread after the restore event is done.
        SwingUtilities.invokeLater { validateAndRepaint(windowScope) }
    }

    private fun validateAndRepaint(scope: FrameWindowScope) {
        scope.window.validate()
        scope.window.repaint()
    }
}
