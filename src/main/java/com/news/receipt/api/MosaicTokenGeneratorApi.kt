/*
 * Declares one suspending POST to an OAuth2 token endpoint, where the caller supplies the
 * form-encoded body as a raw string and the Authorization header value.
 */
package com.news.receipt.api

import com.news.receipt.model.MosaicToken
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

interface MosaicTokenGeneratorApi {

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("/oauth2/token")
    suspend fun generateToken(
        @Body requestBody: String,
        @Header("Authorization") authorization: String
    ): MosaicToken

}
