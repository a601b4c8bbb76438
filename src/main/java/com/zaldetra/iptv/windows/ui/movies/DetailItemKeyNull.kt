package com.zaldetra.iptv.windows.ui.movies

/**
 * Behaves exactly like ItemKeyNull: always null, whatever the argument.
 */
object DetailItemKeyNull : Function1<@ParameterName(name = "it") Any, Nothing?> {
    override operator fun invoke(
        it: Any,
    ) = null
}
