package com.news.receipt.api

import com.news.receipt.model.Auth0Token
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface Auth0TokenGeneratorApi {

    /**
     * The caller must pass an already form-encoded client-credentials body string.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("/oauth/token")
    suspend fun generateToken(@Body requestBody: String): Auth0Token

}
