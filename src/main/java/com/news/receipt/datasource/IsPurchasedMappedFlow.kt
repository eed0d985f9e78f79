/*
 * Exposes a SKU state flow as a Boolean "is purchased" flow through IsPurchasedMappedCollector.
 */
package com.news.receipt.datasource

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IsPurchasedMappedFlow(private val source: Flow<BillingDataSource.SkuState>) :
    Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(IsPurchasedMappedCollector(collector))
    }
}
