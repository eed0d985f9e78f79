package com.news.receipt.model

/**
 * The commerce API's answer to a subscription update; code is its error code on failure.
 */
data class AccountOrderInfo(
    val code: Int?
)
