package com.zaldetra.iptv.windows.ui.movies

import androidx.compose.foundation.lazy.LazyListState

// Moves the row one fixed step towards its end.
internal suspend fun LazyListState.scrollForwardStep() {
    // Suspends until the 320-pixel step ends, or until another scroll cancels it.
    scroll(block = ScrollForward())
}
