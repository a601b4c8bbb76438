package com.zaldetra.iptv.windows.ui.components

/**
 * Global state for parental lock unlocking.
 * Once unlocked, the lock stays open globally for 5 minutes.
 */
object ParentalUnlockState {
    private const val UNLOCK_DURATION_MS = 5 * 60 * 1000L  // 5 minutes
    
    /**
     * Starts at 0, so the lock is closed until the first unlock.
     */
    @Volatile
    private var unlockedUntilMs: Long = 0L
    
    /**
     * Check if the parental lock is currently unlocked.
     */
    fun isUnlocked(): Boolean {
        return System.currentTimeMillis() < unlockedUntilMs
    }
    
    /**
     * Unlock for 5 minutes from now.
     */
    fun unlock() {
        unlockedUntilMs = System.currentTimeMillis() + UNLOCK_DURATION_MS
    }
    
    /**
     * Get remaining unlock time in minutes (rounded up), or null if locked.
     */
    fun minutesLeft(): Int? {
        val remaining = unlockedUntilMs - System.currentTimeMillis()
        // Rounds up: 1 ms left gives 1, and 61,000 ms gives (61000 + 59999) / 60000 = 2.
        return if (remaining > 0) ((remaining + 59999) / 60000).toInt() else null
    }
}
