/*
 * Pairs optional typed data with an optional error, and nothing stops both being set.
 */
package com.news.receipt.model

data class MosaicBaseData<T>(
    val data: T?,
    val error: MosaicError?
)
