/*
 * Shows the guide panel over the whole area with the given entries, and closing it writes false
 * into the caller's showGuide state.
 */
package com.zaldetra.iptv.windows.ui.livetv

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.zaldetra.iptv.windows.data.model.XtreamEpgEntry

internal class LiveTvDetailsGuideContent(
    private val epgEntries: List<XtreamEpgEntry>,
    private val showGuide: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Writing showGuide makes any composable that reads it recompose, which is how closing the
        // panel reaches the caller.
        GuideTvPanel(
            epgEntries = epgEntries,
            onClose = { showGuide.value = false },
            modifier = Modifier.fillMaxSize(),
        )
    }
}
