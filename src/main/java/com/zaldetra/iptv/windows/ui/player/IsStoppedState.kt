/*
 * Suspending predicate that is true only for the Stopped player state.
 */
package com.zaldetra.iptv.windows.ui.player

import com.zaldetra.iptv.windows.player.VlcjPlayerManager

internal val isStoppedState: suspend (VlcjPlayerManager.PlayerState) -> Boolean = { it is VlcjPlayerManager.PlayerState.Stopped }
