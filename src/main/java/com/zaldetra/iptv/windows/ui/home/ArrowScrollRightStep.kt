/*
 * Advances the scroll position by 320 pixels, the mirror of the left step.
 */
package com.zaldetra.iptv.windows.ui.home

import androidx.compose.foundation.gestures.ScrollScope

internal suspend fun ScrollScope.arrowScrollRightStep() {
    scrollBy(320f)
}
