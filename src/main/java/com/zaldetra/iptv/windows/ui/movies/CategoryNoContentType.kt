/*
 * Content-type function that gives every item the same null type.
 */
package com.zaldetra.iptv.windows.ui.movies

object CategoryNoContentType : Function1<Any, Nothing?> {
    override operator fun invoke(
        it: Any,
    ) = null
}
