/*
 * Names four states, where the first two split a subscribed user by whether an account is
 * connected.
 */
package com.news.receipt.utils

enum class SubscriptionStatus {
    SUBSCRIBED_CONNECTED,
    SUBSCRIBED_NOT_CONNECTED,
    NOT_SUBSCRIBED,
    DOUBLE_CONNECT
}
