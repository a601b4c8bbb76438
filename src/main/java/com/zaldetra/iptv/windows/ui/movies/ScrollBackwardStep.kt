package com.zaldetra.iptv.windows.ui.movies

import androidx.compose.foundation.lazy.LazyListState

// Moves the row one fixed step towards its start.
internal suspend fun LazyListState.scrollBackwardStep() {
    // scroll() runs the step as one exclusive scroll and cancels any scroll already in progress.
    scroll(block = ScrollBackward())
}
