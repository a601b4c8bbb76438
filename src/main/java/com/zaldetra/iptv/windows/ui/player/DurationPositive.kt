/*
 * Suspending predicate that is true only for a duration above zero.
 */
package com.zaldetra.iptv.windows.ui.player

internal val durationPositive: suspend (Long) -> Boolean = { it > 0 }
