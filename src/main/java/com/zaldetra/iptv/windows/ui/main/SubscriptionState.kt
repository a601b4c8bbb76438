/*
 * Holds remaining subscription time; hasSubscription defaults to true, and every other field
 * starts null.
 */
package com.zaldetra.iptv.windows.ui.main

data class SubscriptionState(
    val expiryDate: String? = null,
    val daysRemaining: Int? = null,
    val hoursRemaining: Int? = null,
    val secondsRemaining: Long? = null,
    val hasSubscription: Boolean = true
)
