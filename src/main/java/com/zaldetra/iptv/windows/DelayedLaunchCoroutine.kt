package com.zaldetra.iptv.windows

import com.zaldetra.iptv.windows.update.UpdateManager
import com.zaldetra.iptv.windows.update.UpdateManager.VersionCheckTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class DelayedLaunchCoroutine(
    private val holder: UpdateManager
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // Waits five seconds, then starts the version check in the UpdateManager's own scope
        // rather than this coroutine's scope.
        delay(5000)
        holder.scope.launch(block = VersionCheckTask(holder))
    }
}
