/*
 * Holds an Auth0 token reply, with every field nullable because any JSON key may be missing.
 */
package com.news.receipt.model

import com.google.gson.annotations.SerializedName

data class Auth0Token(
    @SerializedName("access_token") val access_token: String?,
    @SerializedName("expires_in") val expires_in: Long?,
    @SerializedName("scope") val scope: String?,
    @SerializedName("token_type") val token_type: String?,
    var generate_time: Long?,
    var error: String?,
    var error_description: String?
)
