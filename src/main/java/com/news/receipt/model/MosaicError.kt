/*
 * Error record: an id, plus attributes wrapping a payload of four nullable text fields.
 */
package com.news.receipt.model

data class MosaicError(
	val attributes: Attributes,
	val id: String
) {
	data class Attributes(
		val payload: Payload
	) {
		data class Payload(
			val errorCode: String?,
			val errorMessage: String?,
			val recommendedAction: String?,
			val errorTrace: String?
		)
	}
}
