/*
 * Nests the receipt string under attributes and payload, beside a required id and type.
 */
package com.news.receipt.model

data class UpdateReceiptRequest(
    val attributes: Attributes,
    val id: String,
    val type: String
) {
    data class Attributes(
        val payload: Payload
    ) {
        data class Payload(
            val receipt: String
        )
    }
}
