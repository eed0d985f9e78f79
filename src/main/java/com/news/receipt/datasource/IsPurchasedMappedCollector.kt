/*
 * Turns each SKU state into true only when it is purchased and acknowledged, otherwise false.
 */
package com.news.receipt.datasource

import kotlinx.coroutines.flow.FlowCollector

class IsPurchasedMappedCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<BillingDataSource.SkuState> {
    override suspend fun emit(value: BillingDataSource.SkuState) {
        collector.emit(
            value = value == BillingDataSource.SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED
        )
    }
}
