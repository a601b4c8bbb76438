/*
 * Moves the list right by one fixed step inside a single scroll operation.
 */
package com.zaldetra.iptv.windows.ui.home

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun LazyListState.arrowScrollRight() {
    scroll {
        arrowScrollRightStep()
    }
}
