/*
 * Holds a receipt's fields as immutable values.
 */
package com.news.receipt.model

/**
 * Every property defaults to null, so any subset may be absent; only receiptId is numeric.
 */
data class Receipt(
    val appId: String? = null,
    val environment: String? = null,
    val expirationDate: String? = null,
    val isTrialPeriod: String? = null,
    val licenseKey: String? = null,
    val orgPurchasedDate: String? = null,
    val orgTransactionId: String? = null,
    val receiptId: Int? = null,
    val receiptStatus: String? = null,
    val redemptionCode: String? = null,
    val source: String? = null,
    val store: String? = null
)
