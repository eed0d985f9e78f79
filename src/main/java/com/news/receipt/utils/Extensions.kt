/*
 * Picks pricing phases out of a Play Billing phase list by matching ISO-8601 billing-period
 * strings. Each helper returns the first match, or null.
 */
package com.news.receipt.utils

import com.android.billingclient.api.ProductDetails

internal fun List<ProductDetails.PricingPhase>.isFreeTrialAvailable(): Boolean {
    // True only when a P4W2D phase exists and its formatted price reads free in any letter case.
    return find { it.billingPeriod == "P4W2D" }?.formattedPrice?.lowercase() == "free"
}

internal fun List<ProductDetails.PricingPhase>.getMonthlyPrice(): ProductDetails.PricingPhase? {
    return find { it.billingPeriod == "P1M" && it.recurrenceMode == ProductDetails.RecurrenceMode.INFINITE_RECURRING }
}

internal fun List<ProductDetails.PricingPhase>.getAnnualPrice(): ProductDetails.PricingPhase? {
    return find { it.billingPeriod == "P1Y" }
}

internal fun List<ProductDetails.PricingPhase>.getOneMonthOfferPrice(): ProductDetails.PricingPhase? {
    return find {
        it.billingPeriod == "P1M" && it.recurrenceMode == ProductDetails.RecurrenceMode.FINITE_RECURRING && it.billingCycleCount == 1
    }
}
