/*
 * Nested data classes for a receipt submission body: a type tag and a payload giving app, store,
 * receipt and offer flag.
 */
package com.news.receipt.model

data class AddReceiptRequest(
    val attributes: Attributes,
    val type: String
) {
    data class Attributes(
        val payload: Payload
    ) {
        data class Payload(
            val appId: String,
            val offerFlag: Boolean,
            val receipt: String,
            val store: String
        )
    }
}
