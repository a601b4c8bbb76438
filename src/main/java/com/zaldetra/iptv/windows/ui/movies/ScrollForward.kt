/*
 * Scroll block that moves a list forward by the same fixed amount.
 */
package com.zaldetra.iptv.windows.ui.movies

import androidx.compose.foundation.gestures.ScrollScope

internal class ScrollForward : suspend (ScrollScope) -> Unit {
    override suspend operator fun invoke(
        scope: ScrollScope,
    ) {
        // A positive delta moves toward the end.
        scope.scrollBy(320f)
    }
}
