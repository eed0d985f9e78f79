/*
 * Mirrors the request's nesting, but the innermost payload carries a status string.
 */
package com.news.receipt.model

data class UpdateReceiptResponse(
    val attributes: Attributes,
    val id: String,
    val type: String
) {
    data class Attributes(
        val payload: Payload
    ) {
        data class Payload(
            val status: String
        )
    }
}
