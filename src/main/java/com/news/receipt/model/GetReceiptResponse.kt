/*
 * Nests receipts three levels deep, from response to attributes to payload, with no nullable
 * level.
 */
package com.news.receipt.model

data class GetReceiptResponse(
    val attributes: Attributes,
    val id: String,
    val type: String
) {
    data class Attributes(
        val payload: Payload
    ) {
        data class Payload(
            val receipts: List<Receipt>
        )
    }
}
