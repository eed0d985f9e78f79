/*
 * Processes one purchase for a BillingDataSource. It first decides whether the purchase is
 * consumable, then either consumes it or acknowledges it. It records the purchase as the current
 * valid one, then tells subscription listeners the result or starts account connection.
 * isConsumable is passed by reference, so the caller sees its final value.
 */
package com.news.receipt.datasource

import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.acknowledgePurchase
import com.news.receipt.TAG
import com.news.receipt.utils.SubscriptionStatus
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

private suspend fun CoroutineScope.processPurchaseListBody(
    purchase: Purchase,
    source: BillingDataSource,
    isConsumable: Ref.BooleanRef
) {
    // Starting from false, products [A consumable, B not] set the flag true, then reset it to
    // false and stop at B. Products [B, A] end with the flag true.
    for (purchaseProductId in purchase.products) {
        if (source.knownAutoConsumeSKUs.contains(purchaseProductId)) {
            isConsumable.element = true
        } else {
            if (isConsumable.element) {
                Log.e(TAG, "Purchase cannot contain a mixture of consumable" +
                        "and non-consumable items: ${purchase.products}")
                isConsumable.element = false
                break
            }
        }
    }
    if (isConsumable.element) {
        source.consumePurchase(purchase)
        source.newPurchaseFlow.tryEmit(purchase.products)
    } else {
        // An already acknowledged non-consumable purchase skips acknowledgement and emits nothing
        // on newPurchaseFlow.
        if (!purchase.isAcknowledged) {
            val acknowledgePurchaseResponseResult = source.billingClient.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
            )
            // SKU states become purchased-and-acknowledged only on OK, but newPurchaseFlow emits
            // in either case.
            if (acknowledgePurchaseResponseResult.responseCode !=
                BillingClient.BillingResponseCode.OK) {
                Log.e(TAG,
                    "Error acknowledging purchase: ${purchase.products}")
            } else {
                for (productId in purchase.products) {
                    source.setSkuState(
                        productId,
                        BillingDataSource.SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED
                    )
                }
            }
            source.newPurchaseFlow.tryEmit(purchase.products)
        }
    }
    source.currentValidPurchase = purchase
    source.isConnected = source.checkIsConnected()
    // After a button press the flag is cleared. Listeners then get SUBSCRIBED_CONNECTED if
    // connected; otherwise connectAccount starts with the stored email.
    when (source.isSubscriptionButtonClicked) {
        true -> {
            if (source.checkIsConnected()) {
                source.isSubscriptionButtonClicked = false
                source.subscriptionStatusListeners.forEach { subscriptionListener ->
                    subscriptionListener.onSubscriptionResult(
                        SubscriptionStatus.SUBSCRIBED_CONNECTED
                    )
                }
            } else if (!source.checkIsConnected()) {
                source.isSubscriptionButtonClicked = false
                source.connectAccount(source.email)
            }
        }
        false -> {
            if (source.checkIsConnected()) {
                source.subscriptionStatusListeners.forEach { subscriptionListener ->
                    subscriptionListener.onSubscriptionResult(
                        SubscriptionStatus.SUBSCRIBED_CONNECTED
                    )
                }
            }
        }
    }
}
