package com.zaldetra.iptv.windows.ui.movies

/**
 * Behaves exactly like CategoryNoContentType: always null, whatever the argument.
 */
object MovieDetailPanelNoContentType : Function1<Any, Nothing?> {
    override operator fun invoke(
        it: Any,
    ) = null
}
