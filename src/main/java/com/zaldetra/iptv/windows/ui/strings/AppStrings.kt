package com.zaldetra.iptv.windows.ui.strings

import androidx.compose.runtime.compositionLocalOf

/**
 * Reading LocalStrings with no provider above it throws instead of picking a language.
 */
val LocalStrings = compositionLocalOf<AppStrings> {
    error("LocalStrings not provided")
}
