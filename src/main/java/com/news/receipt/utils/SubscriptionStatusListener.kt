package com.news.receipt.utils

/**
 * Told the user's subscription status whenever the billing source learns it.
 */
interface SubscriptionStatusListener {
    fun onSubscriptionResult(status: SubscriptionStatus)
}
