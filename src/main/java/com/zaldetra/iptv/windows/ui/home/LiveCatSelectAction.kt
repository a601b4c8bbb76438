/*
 * No-argument action that reports a fixed tab index and that tab's category id to the selection
 * callback.
 */
package com.zaldetra.iptv.windows.ui.home

internal class LiveCatSelectAction(
    private val onCatSelected: (Int, String) -> Unit,
    private val idx: Int,
    private val cat: HomeLiveCatTab,
) : () -> Unit {
    override fun invoke() {
        onCatSelected(idx, cat.categoryId)
    }
}
