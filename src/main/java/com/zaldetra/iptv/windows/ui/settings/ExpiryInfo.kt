/*
 * Bundles an expiry label with its optional day count and color.
 */
package com.zaldetra.iptv.windows.ui.settings

import androidx.compose.ui.graphics.Color

internal data class ExpiryInfo(val text: String, val daysLeft: Int?, val color: Color)
