/*
 * Cleanup result for an effect that has nothing to release.
 */
package com.zaldetra.iptv.windows

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
