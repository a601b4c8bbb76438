/*
 * Shifts the scroll position back by 320 pixels; it only runs inside a scroll block.
 */
package com.zaldetra.iptv.windows.ui.home

import androidx.compose.foundation.gestures.ScrollScope

internal suspend fun ScrollScope.arrowScrollLeftStep() {
    scrollBy(-320f)
}
