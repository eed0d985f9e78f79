/*
 * Access token with lifetime and type; generate_time alone is mutable.
 */
package com.news.receipt.model

data class MosaicToken (
    val access_token: String?,
    val expires_in: Int?,
    val token_type: String?,
    var generate_time: Long?

)
