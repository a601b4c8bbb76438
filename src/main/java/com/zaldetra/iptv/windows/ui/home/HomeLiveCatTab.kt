/*
 * Holds a category id and display name as a value-compared data class.
 */
package com.zaldetra.iptv.windows.ui.home

data class HomeLiveCatTab(
    val categoryId: String,
    val displayName: String,
)
