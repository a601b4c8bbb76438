/*
 * Lists the app's navigation destinations and pairs each with a Material icon. Labels are resolved
 * from AppStrings only when asked for, so they follow the active strings.
 */
package com.zaldetra.iptv.windows.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Subscriptions
import androidx.compose.ui.graphics.vector.ImageVector

import com.zaldetra.iptv.windows.ui.strings.AppStrings

/**
 * The order of the constants is their declaration order, which entries and ordinal expose.
 */
enum class NavDestination(
    val icon: ImageVector
) {
    HOME(Icons.Default.Home),
    LIVE(Icons.Default.LiveTv),
    MOVIES(Icons.Default.Movie),
    SERIES(Icons.Default.Subscriptions),
    RADIO(Icons.Default.Radio),
    TV_ARCHIVE(Icons.Default.History),
    SETTINGS(Icons.Default.Settings);

    /**
     * This is an exhaustive when with no else branch, so a new constant will not compile until it
     * gets a label here.
     */
    fun label(s: AppStrings): String = when (this) {
        HOME       -> s.navHome
        LIVE       -> s.navLiveTV
        MOVIES     -> s.navMovies
        SERIES     -> s.navSeries
        RADIO      -> s.navRadio
        TV_ARCHIVE -> s.navTvArchive
        SETTINGS   -> s.navSettings
    }
}
