/*
 * Nested data classes for the reply to a receipt submission: an id, a type and a status payload.
 */
package com.news.receipt.model

data class AddReceiptResponse(
    val attributes: Attributes,
    val id: String,
    val type: String
) {
    data class Attributes(
        val payload: Payload
    ) {
        data class Payload(
            val receiptExpiryStatus: Int,
            val status: String
        )
    }
}
