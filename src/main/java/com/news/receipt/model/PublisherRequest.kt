/*
 * Pairs one Google subscription's purchase details with a list of intended orders, each naming a
 * site and whether to create a subscription.
 */
package com.news.receipt.model

data class PublisherRequest(
	val googleSubscription: GoogleSubscription,
	val intendedOrders: List<IntendedOrder>
) {
	/**
	 * Every field defaults to null except products, which callers must supply.
	 */
	data class GoogleSubscription(
		val autoRenewing: Boolean? = null,
		val introductoryPriceAmountMicros: String? = null,
		val orderId: String? = null,
		val packageName: String? = null,
		val priceAmountMicros: String? = null,
		val priceCurrencyCode: String? = null,
		val productId: String? = null,
		val products: List<String>,
		val purchaseState: Int? = null,
		val purchaseToken: String? = null,
		val startTimeMillis: Long? = null
	)

	data class IntendedOrder(
		val createSubscription: Boolean? = null,
		val siteId: String? = null
	)
}
