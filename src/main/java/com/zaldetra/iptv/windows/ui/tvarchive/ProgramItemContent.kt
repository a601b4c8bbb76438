/*
 * Renders one program row from an index-based list callback; clicking an unselected program
 * selects it and starts catch-up playback in the mini player, while clicking the selected one
 * opens it fullscreen.
 */
package com.zaldetra.iptv.windows.ui.tvarchive

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zaldetra.iptv.windows.player.VlcjPlayerManager

class ProgramItemContent(
    private val items: List<*>,
    private val selectedProgram: ArchiveProgram?,
    private val onProgramFullscreen: (ArchiveProgram) -> Unit,
    private val onProgramSelect: (ArchiveProgram) -> Unit,
    private val buildCatchupUrl: (Long, Int) -> String,
    private val miniPlayer: VlcjPlayerManager,
    private val miniPlayerUrl: MutableState<String>,
) {
    /**
     * Renders the program row for the item at index [i].
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // Throws if the item at i is not an ArchiveProgram.
        val program = items[i] as ArchiveProgram
        ProgramRow(
            program,
            program == selectedProgram,
        ) {
            // selectedProgram is captured at construction, so which branch runs depends on the
            // selection when this instance was built.
            when (program) {
                selectedProgram -> onProgramFullscreen(program)
                else -> {
                    onProgramSelect(program)
                    // Start catch-up playback in the mini player
                    val catchupUrl = buildCatchupUrl(program.startTimestamp, program.duration)
                    // A blank URL skips playback and leaves miniPlayerUrl unchanged, but the
                    // program stays selected.
                    if (catchupUrl.isNotBlank()) {
                        miniPlayerUrl.value = catchupUrl
                        miniPlayer.play(catchupUrl, true)
                    }
                }
            }
        }
    }
}
