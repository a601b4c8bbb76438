/*
 * Scroll block that moves a list back by a fixed pixel amount.
 */
package com.zaldetra.iptv.windows.ui.movies

import androidx.compose.foundation.gestures.ScrollScope

internal class ScrollBackward : suspend (ScrollScope) -> Unit {
    override suspend operator fun invoke(
        scope: ScrollScope,
    ) {
        // A negative delta moves toward the start.
        scope.scrollBy(-320f)
    }
}
